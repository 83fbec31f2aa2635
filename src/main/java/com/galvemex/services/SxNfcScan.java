package com.galvemex.services;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;

import com.galvemex.interfaces.SxNfcListener;

/**
 * Reads the id of a scanned NFC tag from its intent and passes it to the listener as upper-case
 * hex. An intent without a tag id is ignored.
 */
public class SxNfcScan extends AsyncTask<Intent, Void, String> {

	private SxNfcListener mListener;

	public SxNfcScan(SxNfcListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(Intent... intents) {
		byte[] id = intents[0].getByteArrayExtra(NfcAdapter.EXTRA_ID);
		Tag tag = intents[0].getParcelableExtra(NfcAdapter.EXTRA_TAG);

		if (id == null && tag != null)
			id = tag.getId();
		if (id == null)
			return null;

		StringBuilder hex = new StringBuilder();
		for (byte b : id)
			hex.append(String.format("%02X", b));
		return hex.toString();
	}

	@Override
	protected void onPostExecute(String tagID) {
		super.onPostExecute(tagID);
		if (tagID != null)
			mListener.NfcTagScanned(tagID);
	}
}
