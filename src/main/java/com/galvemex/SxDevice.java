/*
 * Locks and unlocks the screen orientation of the activity returned by Sx.getContext(), and
 * answers device queries: whether a SIM is ready, which size the lib_App_Size string resource
 * names, and a device id that is read once and then cached in a static field. The orientation
 * methods cast the context to Activity, so they need an Activity context. unlockOrientation undoes
 * lockOrientation by handing orientation back to the sensor.
 */
package com.galvemex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class SxDevice {

    /**
     * Empty until getId first reads the Android ID; after that getId returns this cached value
     * without querying settings again.
     */
    private static String deviceId = "";

    /**
     * Pins the current orientation, including its reverse variant, so a later rotation of the
     * device does not change the layout.
     */
    public static void lockOrientation() {
        Activity activity = (Activity) Sx.getContext();
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation(); // what orientation is the device currently in?
        int requestedOrientation;

        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // In landscape, rotations 0 and 90 map to normal landscape and any other rotation
                // to reverse landscape; e.g. landscape at ROTATION_270 locks
                // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait, rotations 0 and 270 map to normal portrait, so portrait at
                // ROTATION_180 locks reverse portrait.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            // Any other configuration orientation, such as undefined, falls back to plain
            // landscape.
            default:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        activity.setRequestedOrientation(requestedOrientation);
    }

    public static void unlockOrientation() {
        ((Activity) Sx.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static boolean deviceHasTelephony() {
        TelephonyManager tm = (TelephonyManager) Sx.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as no telephony, and so does any SIM state other than
        // ready, such as absent or locked.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean IsLarge() {
        // True only when the lib_App_Size resource is exactly "Large"; the comparison is
        // case-sensitive.
        return Sx.getContext().getResources().getString(R.string.lib_App_Size).toString().equals("Large");
    }

    public static boolean IsNotSmall() {
        // True for "Medium" or "Large"; any other value gives false. The resource is read again
        // for each comparison.
        return Sx.getContext().getResources().getString(R.string.lib_App_Size).toString().equals("Medium") || Sx.getContext().getResources().getString(R.string.lib_App_Size).toString().equals("Large");
    }

    public static String getId() {
        // matches("") is true only for the empty string, so the settings lookup runs until a value
        // has been stored.
        if (deviceId.matches("")) {
            deviceId = android.provider.Settings.Secure.getString(Sx.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
}
