/*
 * Decodes a bitmap from a URL at a requested size off the UI thread and passes the URL and bitmap
 * to a listener, with screen orientation locked until the result is delivered.
 */
package com.galvemex.services;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.galvemex.SxDevice;
import com.galvemex.SxImg;
import com.galvemex.interfaces.SxImageDownloadListener;

public class SxImageDownloader extends AsyncTask<String, Void, Bitmap> {

	private SxImageDownloadListener mListener;
	private String mBitmapURL;
	private int mReqWidth, mReqHeight;

	public SxImageDownloader(SxImageDownloadListener listener, int ReqWidth, int ReqHeight) {
		mListener = listener;
		mReqWidth = ReqWidth;
		mReqHeight = ReqHeight;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		mBitmapURL = urls[0];
		SxDevice.lockOrientation();
		Bitmap decodedBitmap = null;

		// Any exception leaves the bitmap null, and the listener receives that null with the URL.
		try {
			decodedBitmap = SxImg.decodeSampledBitmapFromUrl(mBitmapURL, mReqWidth, mReqHeight);
		} catch (Exception e) {
		}

		return decodedBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		SxDevice.unlockOrientation();
		mListener.ImageDownloaded(mBitmapURL, result);
	}
}
