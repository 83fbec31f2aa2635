// Stand-in for the Zebra printer SDK (the printer is a device). Instead of a Bluetooth printer,
// everything sent while the link is open goes to a file in the app's files folder,
// zebra_<MAC without colons>_<n>.cpcl (n = first free number). The file is made on the first
// write, and its path is printed on System.out when the link closes.
package com.zebra.sdk.comm;

import com.galvemex.SxSession;
import com.zebra.sdk.printer.PrinterStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothConnectionInsecure implements Connection {
	private final String macAddress;
	private boolean isOpen = false;
	private File file;
	private OutputStream out;

	public BluetoothConnectionInsecure(String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	public void open() throws ConnectionException {
		if (PrinterStatus.OFF.equals(PrinterStatus.deviceState))
			throw new ConnectionException("Could not connect to device " + macAddress);
		isOpen = true;
	}

	@Override
	public void close() throws ConnectionException {
		isOpen = false;
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		} finally {
			out = null;
			System.out.println("Printer output: " + file.getAbsolutePath());
		}
	}

	@Override
	public void write(byte[] data) throws ConnectionException {
		if (!isOpen)
			throw new ConnectionException("Connection is not open");
		try {
			if (out == null) {
				File dir = SxSession.context.getFilesDir();
				int n = 1;
				do {
					file = new File(dir, "zebra_" + macAddress.replace(":", "") + "_" + n++ + ".cpcl");
				} while (file.exists());
				out = new FileOutputStream(file);
			}
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
