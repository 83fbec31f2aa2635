package com.galvemex;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.format.Time;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import java.util.ArrayList;

/**
 * Builds CPCL commands for a Zebra printer over Bluetooth. sectionCurrentHeight is the y position
 * in dots and only grows. printSection sends and clears the text but keeps the height, so later
 * sections continue below earlier ones.
 */
public class SxZebra {
	private String macAddress;

	private Connection printerConnection;
	private ZebraPrinter printer;
	private int pageWidth;
	private int sectionCurrentHeight = 0;
	private String sectionText = "";

	public SxZebra(String macAddress, int pageWidth)
	{
		this.macAddress = macAddress;
		this.pageWidth = pageWidth;
	}
	
	public static class MultiLine {
		int leftPos;
		String text;
		Integer maxLength;
		
		public MultiLine(int leftPos, String text, Integer maxLength) {
			this.leftPos = leftPos;
			this.text = text;
			this.maxLength = maxLength;
		}
	}

	/**
	 * Returns null on success. Otherwise it returns a message: the no-printers string for an empty
	 * address, a status text, or an exception message.
	 */
	public String openPrinterConnection() {
		String result;

		if (Sx.IsNullorEmpty(macAddress)) {
			result = Sx.getContext().getResources().getString(R.string.lib_Alert_No_Printers);
		}
		else {
			// Instantiate insecure connection for given Bluetooth&reg; MAC Address.
			this.printerConnection = new BluetoothConnectionInsecure(macAddress);

			try
			{
				// Verify the printer status before adding items to the print spool.
				result = isPrinterReady(this.printerConnection);
				// isPrinterReady returns "" only when the printer reports ready.
				if (result.matches(""))
				{
					// Open the connection - physical connection is established here.
					this.printerConnection.open();

					this.printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, printerConnection);
					
					// Set return value to success.
					result = null;
					
				}
			}
			catch (ConnectionException ex)
			{
				result = ex.getMessage();
			}
		}

		return result;
	}

	public void closePrinterConnection() {
		if(this.printerConnection != null) {
			try {
				this.printerConnection.close();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendCommand(String cmd) throws ConnectionException {
		printer.sendCommand(cmd);
	}
	
	public void initialisePrint(int printHeight) throws ConnectionException {
		//Utilities block: turn on journal mode and set form feed to 0 0
		sendCommand("! UTILITIES\r\nJOURNAL\r\nSETFF 0 0\r\nPRINT\r\n");

		// CPCL header: offset 0, 200 by 200 resolution, printHeight dots tall, one copy. PW then
		// sets the page width.
		sendCommand("! 0 200 200 " + printHeight + " 1\r\nPW " + Integer.toString(pageWidth) + " " + 1 + "\r\n");	
	}
	
	public String getCurrentDate() {
		Time now = new Time();
		now.setToNow();
		// %H is the 24-hour hour, and %p still appends the AM/PM marker. Date and time are
		// separated by two spaces.
		return now.format("%d/%m/%y  %H:%M %p");
	}
	
	public void printSection() throws ConnectionException {
		sendCommand(sectionText);
		sectionText = "";
	}
	
	public void finishPrint() throws ConnectionException {
		sendCommand("FORM\r\nPRINT\r\n");
	}
	
	public void addTextLine(String text, Integer maxLength) {
		String s = text;
		
		if (maxLength != null) {
			s = getStringToFit(text, maxLength);
		}
		
		// Font 7, size 0, at x 0 and the current y. Each text line moves down 25 dots.
		sectionText += "T 7 0 0 " + sectionCurrentHeight + " " + s + "\r\n";
		addWhiteSpace(25);
	}

	public void addMultiTextLine(ArrayList<MultiLine> textLine) {
		for(MultiLine text : textLine){
			
			String textToPrint = text.text;
			
			if (text.maxLength != null) {
				textToPrint = getStringToFit(textToPrint, text.maxLength);
			}
			
			// All columns share the same y, and only one 25-dot advance follows the whole row.
			sectionText += "T 7 0 " + text.leftPos + " " + sectionCurrentHeight + " " + textToPrint + "\r\n";
			
		}		
		addWhiteSpace(25);
	}

	public void addLine() {
		// Draws a full-width rule 2 dots thick, then moves down 10.
		sectionText += "LINE 0 " + sectionCurrentHeight + " " + Integer.toString(pageWidth) + " " + sectionCurrentHeight + " 2\r\n";
		addWhiteSpace(10);
	}
	
	public void addWhiteSpace(int height) {
		sectionCurrentHeight += height;
	}

	/**
	 * imageHeight is the printed height in dots. The width is always two thirds of the
	 * page, with a left margin of one sixth: pageWidth 576 gives width 384 at x 96. The image goes
	 * straight to the printer and is not added to sectionText.
	 */
	public void printImage(Bitmap image, int imageHeight) throws ConnectionException {
		Bitmap resizedBitmap = getResizedBitmap(image, imageHeight, (pageWidth / 3) * 2);
		printer.printImage(new ZebraImageAndroid(resizedBitmap),
							pageWidth / 6, 
							sectionCurrentHeight, 
							(pageWidth / 3) * 2, 
							imageHeight, 
							true);
		addWhiteSpace(imageHeight + 25);
	}	

	//Returns an empty string if the printer is ready, otherwise an error message.
	private String isPrinterReady(Connection printerConnection)
	{
		// Kept as the result when opening or reading status throws.
		String ErrMessage = "Could not establish connection to printer \n Please check your settings and ensure that the printer is switched on.";
		
		try
		{
			printerConnection.open();
		
			ZebraPrinter printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, printerConnection);
	
			PrinterStatus printerStatus = printer.getCurrentStatus();
			if (printerStatus.isReadyToPrint)
			{
				ErrMessage = "";
			}
			else if (printerStatus.isPaused)
			{
				ErrMessage = "Cannot print because the printer is paused.";
			}
			else if (printerStatus.isHeadOpen)
			{
				ErrMessage = "Cannot print because the printer media door is open.";
			}
			else if (printerStatus.isPaperOut) 
			{
				ErrMessage = "Cannot print because the printer has run out of paper.";
			} else {
				ErrMessage = "Cannot print because of an unknown error.";
			}
		}
		catch (ConnectionException e)
		{
			//Keep the default connection error message.
		}
		
		return ErrMessage;
	}
	
	/**
	 * Takes height before width and stretches to both sizes without keeping the aspect ratio.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		
		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height,
		matrix, false);
	}
		
	/**
	 * Null becomes "". Longer text is cut to its first maxLength characters.
	 */
	private String getStringToFit (String origText, int maxLength) {
		String s = origText;
		
		if (s == null) {
			s = "";
		} else {
		
			if (s.length() > maxLength) {
				s = s.substring(0, maxLength);
			}
		
		}	

		return s;
	}
}
