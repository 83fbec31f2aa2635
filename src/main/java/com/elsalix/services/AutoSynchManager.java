/*
 * Builds the same PendingIntent in start and cancel, from one component, action and request code
 * 0, so cancel removes the alarm that start set and a second start replaces the first.
 */
package com.elsalix.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galvemex.SxOpt;
import com.elsalix.main.Session;

/**
 * Schedules Synchronise with Session.AUTO_SYNCH every "THG01-AutoSynchDARefresh" minutes.
 */
public class AutoSynchManager {

	public static void start(Context context) {
		Integer minutes = SxOpt.getSystemOptionIntValueExact("THG01-AutoSynchDARefresh");
		// A missing or non-positive interval schedules nothing.
		if (minutes == null || minutes <= 0)
			return;

		// The long literal makes the product a long, so 30 minutes gives 1,800,000 ms without int
		// overflow.
		long interval = minutes * 60000L;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Elapsed time counts through sleep, and the first run comes one interval from now, not at
		// once.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, getPendingIntent(context));
	}

	public static void cancel(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), Synchronise.class);
		intent.setAction(Session.AUTO_SYNCH);
		return PendingIntent.getService(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
