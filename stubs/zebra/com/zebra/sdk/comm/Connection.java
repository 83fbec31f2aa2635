// Stand-in for the Zebra printer SDK (the printer is a device): a link to a printer.
package com.zebra.sdk.comm;

public interface Connection {
	void open() throws ConnectionException;

	void close() throws ConnectionException;

	/** Sends raw bytes to the printer; used by the stand-in's ZebraPrinter. */
	void write(byte[] data) throws ConnectionException;
}
