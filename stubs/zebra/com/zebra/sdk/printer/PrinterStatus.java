// Stand-in for the Zebra printer SDK (the printer is a device): the state the printer reports.
package com.zebra.sdk.printer;

public class PrinterStatus {
	public static final String READY = "READY", PAUSED = "PAUSED", HEAD_OPEN = "HEAD_OPEN",
			PAPER_OUT = "PAPER_OUT", OFF = "OFF";

	/**
	 * The simulated device's state, set by a run: one of the names above. OFF makes opening a
	 * connection fail; any other unknown name gives a status with every flag false.
	 */
	public static volatile String deviceState = READY;

	public boolean isReadyToPrint;
	public boolean isPaused;
	public boolean isHeadOpen;
	public boolean isPaperOut;

	PrinterStatus(String state) {
		isReadyToPrint = READY.equals(state);
		isPaused = PAUSED.equals(state);
		isHeadOpen = HEAD_OPEN.equals(state);
		isPaperOut = PAPER_OUT.equals(state);
	}
}
