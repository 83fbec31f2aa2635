/*
 * Uploads a file through SxDb on a background thread, parses the JSON reply into the given return
 * model class, and reports it to the listener with the call id and photo id. The task passes
 * itself to the upload as the progress listener, so progress from the upload thread goes through
 * publishProgress to onProgressUpdate, which throttles it before forwarding it to the caller's
 * progress listener. Orientation is locked while the upload runs and unlocked when the result is
 * delivered.
 */
package com.galvemex.services;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxDb;
import com.galvemex.SxDevice;
import com.galvemex.dataobjects.SxReturnModel;
import com.galvemex.interfaces.SxPhotoServiceListener;
import com.galvemex.interfaces.SxProgressListener;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Uploads a file from local storage to the server and returns the json data in returnModel's inherited object
 */
public class SxUploadFile extends AsyncTask<String, Integer, SxReturnModel> implements SxProgressListener {

	private SxPhotoServiceListener
			listener;
	private String
			webMethod,
			callId;
	private Class
			returnModelClass;
	private File
			file;
	private int
			appId,
			photoId;
	private long
			timeLastUpdate;
	private SxDb
			sxDb;

	private SxProgressListener
			progressListener;

	public SxUploadFile(SxPhotoServiceListener callback, SxProgressListener progressListener, File file, int photoId, Class returnModelClass, SxDb sxDb, String webMethod, int appId, String callId) {
		listener = callback;
		this.progressListener = progressListener;
		this.file = file;
		this.returnModelClass = returnModelClass;
		this.webMethod = webMethod;
		this.callId = callId;
		this.sxDb = sxDb;
		this.appId = appId;
		this.photoId = photoId;
	}

	public SxUploadFile(SxPhotoServiceListener callback, SxProgressListener progressListener, File file, int photoId, Class returnModelClass, SxDb sxDb, String webMethod, String callId) {
		this(callback, progressListener, file, photoId, returnModelClass, sxDb, webMethod, 1, callId);
	}

	@Override
	protected SxReturnModel doInBackground(String... params) {
		SxDevice.lockOrientation();

		// Starting the clock here means progress reported in the first 250 ms is not forwarded.
		timeLastUpdate = System.currentTimeMillis();
		Object ob = new Object();
		try {
			// An empty return model is created first so that a failed call still returns an object
			// carrying an RTE message.
			ob = returnModelClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Sx.hasNetworkConnection()) {
			try {
				Gson gson = new Gson();
				// params[0] goes to the upload as its second argument, so execute must be given at
				// least one string.
				ob = gson.fromJson(sxDb.attemptImageUpload(webMethod, params[0], file, photoId, appId, this), returnModelClass);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				((SxReturnModel) ob).RTE = Sx.getContext().getString(R.string.lib_Alert_LoginHostConnectionError);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				((SxReturnModel) ob).RTE = Sx.getContext().getString(R.string.lib_Alert_ConnectionTimeout);
			} catch (SSLHandshakeException e) {
				e.printStackTrace();
				((SxReturnModel) ob).RTE = Sx.getContext().getString(R.string.lib_Alert_SSLConnectionError);
			} catch (Exception e) {
				e.printStackTrace();
				((SxReturnModel) ob).RTE = Sx.getContext().getString(R.string.lib_Alert_ConnectionError);
			}
		} else
			((SxReturnModel) ob).RTE = Sx.getContext().getString(R.string.lib_Alert_NoNetwork);
		return (SxReturnModel) ob;
	}

	@Override
	protected void onPostExecute(SxReturnModel result) {
		super.onPostExecute(result);
		SxDevice.unlockOrientation();
		listener.getResult(result, callId, photoId);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Debounce for 250ms
		if (timeLastUpdate < System.currentTimeMillis() - 250) {
			// E.g. with the last forward at 1000 ms, an update at 1200 ms is dropped and one at
			// 1300 ms is forwarded; only the percentage is used, with photoId in place of the id
			// from values[0].
			timeLastUpdate = System.currentTimeMillis();
			// values[0] is the id, values[1] the percentage complete
			progressListener.ProgressUpdate(photoId, values[1]);
		}
	}

	@Override
	public void ProgressUpdate(int id, int PercentComplete) {
		// Called by the uploader on the background thread; publishProgress moves the values to the
		// UI thread.
		publishProgress(id, PercentComplete);
	}
}
