/*
 * Reads and writes single typed values in one private SharedPreferences file named by PREFS_NAME,
 * taking the context from Sx on every call, so that context must be set first. Each setter opens
 * an editor, puts one key and applies it. Each getter returns a fixed default for an absent key:
 * an empty string, false or 0.
 */
package com.galvemex;

import android.content.Context;
import android.content.SharedPreferences;

public class SxPref {
	/**
	 * Public and not final, so reassigning it sends every later get and set to a different
	 * preferences file.
	 */
	public static String PREFS_NAME = "AppPreferences";
	
	public static void setStringPref (String prefName, String value) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefName, value);
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get straight after sees the new value but a disk failure is not reported.
		editor.apply();
	}	
	
	public static String getStringPref (String prefName) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(prefName, "");
	}	
	
	public static void setBoolPref (String prefName, boolean value) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefName, value);
		editor.apply();
	}		

	public static boolean getBoolPref (String prefName) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(prefName, false);
	}
	
	public static void setLongPref (String prefName, long value) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefName, value);
		editor.apply();
	}		

	public static long getLongPref (String prefName) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(prefName, 0);
	}		

	public static void setIntPref (String prefName, int value) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefName, value);
		editor.apply();
	}	
	
	public static int getIntPref (String prefName) {
		SharedPreferences settings = Sx.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(prefName, 0);
	}
	
}
