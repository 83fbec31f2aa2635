package com.elsalix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galvemex.dataobjects.SxReturnSynchDAWorkItemsModel;
import com.galvemex.interfaces.SxServiceListener;
import com.galvemex.services.SxCallWebMethod;
import com.elsalix.main.Session;

import java.util.ArrayList;

/**
 * Sends the pending local changes to SynchDAWorkItems in the background and broadcasts the reply
 * as Session.SynchroniseComplete. Started with Session.SYNCH_NOW, or Session.AUTO_SYNCH by
 * AutoSynchManager.
 */
public class Synchronise extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final boolean autoSynch = intent != null && Session.AUTO_SYNCH.equals(intent.getAction());
		// Taken before the synch replaces the job list, so new jobs can be counted afterwards.
		final ArrayList<Integer> jobIds = Session.getJobIds();
		String json = Session.appendSessionId(Session.mJsonData.getJsonData());

		// The reply (or a blank model carrying RTE on failure) comes back on the main thread.
		SxCallWebMethod call = new SxCallWebMethod(new SxServiceListener() {
			@Override
			public void getResult(Object result, String callId) {
				Intent done = new Intent(Session.SynchroniseComplete);
				done.putExtra("ReturnModel", (SxReturnSynchDAWorkItemsModel) result);
				done.putExtra("AutoSynch", autoSynch);
				done.putIntegerArrayListExtra("JobIds", jobIds);
				LocalBroadcastManager.getInstance(Synchronise.this).sendBroadcast(done);
				stopSelf(startId);
			}
		}, SxReturnSynchDAWorkItemsModel.class, Session.mDb, "SynchDAWorkItems", Session.AppID, "SynchDAWorkItems");
		call.execute(json);

		return START_NOT_STICKY;
	}
}
