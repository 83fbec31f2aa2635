// Stand-in for the navigation app's UI API (not available): unchecked error of the client internals.
package com.obsatro.navui.api;

public class NavAppInternalException extends RuntimeException {

    public NavAppInternalException(final String message) {
        super(message);
    }

    public NavAppInternalException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public NavAppInternalException(final Throwable cause) {
        super(cause);
    }
}
