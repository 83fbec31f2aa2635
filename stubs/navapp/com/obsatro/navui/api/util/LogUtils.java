// Stand-in for the navigation app's UI API (not available): sets up the client's log levels.
package com.obsatro.navui.api.util;

public class LogUtils {

    /** Levels follow the platform setting for this tag, e.g. "adb shell setprop log.tag.NavApp VERBOSE". */
    private static final String TAG = "NavApp";

    public static void setupLogs() {
        Log.V = android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
        Log.D = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
        Log.I = android.util.Log.isLoggable(TAG, android.util.Log.INFO);
        Log.W = android.util.Log.isLoggable(TAG, android.util.Log.WARN);
        Log.E = android.util.Log.isLoggable(TAG, android.util.Log.ERROR);
        Log.ENTRY = Log.V;
        Log.EXIT = Log.V;
        Log.REFLECTION_VERBOSE = Log.V;
    }
}
