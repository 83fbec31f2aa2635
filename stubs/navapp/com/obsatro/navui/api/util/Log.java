// Stand-in for the navigation app's UI API (not available): logging flags and calls, over android.util.Log.
package com.obsatro.navui.api.util;

public class Log {

    /** Levels switched on; LogUtils.setupLogs() sets them from android.util.Log.isLoggable. */
    public static boolean V = false;
    public static boolean D = false;
    public static boolean I = true;
    public static boolean W = true;
    public static boolean E = true;
    public static boolean ENTRY = false;
    public static boolean EXIT = false;
    public static boolean REFLECTION_VERBOSE = false;

    public static void v(final String tag, final String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(final String tag, final String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(final String tag, final String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(final String tag, final String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(final String tag, final String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void entry(final String tag, final String msg) {
        android.util.Log.v(tag, "> " + msg);
    }

    public static void exit(final String tag, final String msg) {
        android.util.Log.v(tag, "< " + msg);
    }
}
