// Stand-in for the navigation app's client SDK (not available): the error passed to ErrorCallback.
package com.obsatro.navapp;

public class NavAppError {

    private final String mMessage;

    public NavAppError(final String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "NavAppError[" + mMessage + "]";
    }
}
