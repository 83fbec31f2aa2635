package com.galvemex.services;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxDb;
import com.galvemex.SxDevice;
import com.galvemex.dataobjects.SxReturnModel;
import com.galvemex.interfaces.SxServiceListener;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Calls the web method in the background and returns the json data in returnModel's inherited object
 */
public class SxCallWebMethod extends AsyncTask<String, Void, SxReturnModel> {

	private SxServiceListener
			listener;
	private String
			webMethod, callId;
	private Class
			returnModelClass;
	private int
			appId;
	private SxDb
			sxDb;

	/**
	 * Calls the web method and returns the json data in returnModel inherited object.
	 *
	 * @param returnModel the class of the return model, this object type will be returned and can be checked if an error occured in the ReturnModel.RTE property
	 * @param callback    interface containing 'getResult' method to be called when the data is returned,
	 *                    this callback will contain the ReturnModel object which can be checked for errors occured
	 */
	public SxCallWebMethod(SxServiceListener callback, Class returnModel, SxDb sxDb, String webMethod, int appId, String callId) {
		// Checked up front because doInBackground casts every result to SxReturnModel.
		if (!SxReturnModel.class.isAssignableFrom(returnModel))
			throw new RuntimeException("You must make " + returnModel.getName() + " an instance of ReturnModel");
		// onPostExecute calls the listener with no null check, so a missing listener is rejected
		// here.
		if (callback == null)
			throw new RuntimeException("You must pass in a 'ServiceListener' to call web services, the listener should check for RTEs or ErrorMessages on ReturnModel");
		listener = callback;
		this.callId = callId;
		this.webMethod = webMethod;
		returnModelClass = returnModel;
		this.sxDb = sxDb;
		this.appId = appId;
	}

	/**
	 * Same as the full constructor, using appId 1
	 */
	public SxCallWebMethod(SxServiceListener callback, Class returnModel, SxDb sxDb, String webMethod, String callId) {
		this(callback, returnModel, sxDb, webMethod, 1, callId);
	}

	@Override
	protected SxReturnModel doInBackground(String... params) {
		// Stays locked for the whole call. It is released only in onPostExecute.
		SxDevice.lockOrientation();

		// A blank model is built first so every failure branch below has an object to carry its
		// RTE message.
		Object ob = new Object();
		try {
			ob = returnModelClass.newInstance();

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if (Sx.hasNetworkConnection()) {
			try {
				Gson gson = new Gson();
				// Only the first parameter is sent. With no parameters, null is sent. A parsed
				// reply replaces the blank model.
				ob = gson.fromJson(sxDb.attemptWebCall(webMethod, params.length == 0 ? null : params[0], appId), returnModelClass);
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
		} else {
			((SxReturnModel) ob).RTE = Sx.getContext().getString(R.string.lib_Alert_NoNetwork);
		}
		// The model is handed to onPostExecute on the UI thread.
		return (SxReturnModel) ob;
	}

	@Override
	protected void onPostExecute(SxReturnModel result) {
		super.onPostExecute(result);
		SxDevice.unlockOrientation();
		// callId is passed back so one listener serving several calls can tell the replies apart.
		listener.getResult(result, callId);
	}

}
