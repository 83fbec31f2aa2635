// Stand-in for the Zebra printer SDK (the printer is a device): sends CPCL over a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.nio.charset.Charset;

public class ZebraPrinter {
	private final Connection connection;

	ZebraPrinter(Connection connection) {
		this.connection = connection;
	}

	public PrinterStatus getCurrentStatus() throws ConnectionException {
		return new PrinterStatus(PrinterStatus.deviceState);
	}

	public void sendCommand(String cmd) throws ConnectionException {
		connection.write(cmd.getBytes(Charset.forName("UTF-8")));
	}

	/** Sends the image as a CPCL EG (expanded graphics) line; outside a format it is its own label. */
	public void printImage(ZebraImageAndroid image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException {
		String eg = "EG " + (width + 7) / 8 + " " + height + " " + x + " " + y + " " + image.toHex(width, height) + "\r\n";
		sendCommand(insideFormat ? eg : "! 0 200 200 " + (y + height) + " 1\r\n" + eg + "FORM\r\nPRINT\r\n");
	}
}
