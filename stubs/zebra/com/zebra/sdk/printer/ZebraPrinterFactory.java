// Stand-in for the Zebra printer SDK (the printer is a device): makes a printer on a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {
	public static ZebraPrinter getInstance(PrinterLanguage language, Connection connection) throws ConnectionException {
		return new ZebraPrinter(connection);
	}
}
