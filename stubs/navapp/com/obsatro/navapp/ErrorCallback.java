// Stand-in for the navigation app's client SDK (not available): error callback, written from its callers.
package com.obsatro.navapp;

public interface ErrorCallback {
    /** Called on the main thread when the navigation app can't be reached or a call fails. */
    void onError(NavAppError navAppError);
}
