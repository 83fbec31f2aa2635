// Stand-in for the Zebra printer SDK (the printer is a device): a failed printer link.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
	public ConnectionException(String message) {
		super(message);
	}
}
