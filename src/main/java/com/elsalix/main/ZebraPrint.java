/*
 * Sends a printout of the current job to a printer on a background thread, while a blocking
 * progress dialog is shown and screen orientation is locked. onPreExecute locks orientation and
 * shows the dialog. doInBackground reads printer settings from preferences, opens an SxZebra
 * connection by MAC address and works out the print height in advance. It then builds either the
 * standard job layout or a vehicle-check layout and sends it in sections. The only state shared
 * across threads is printerConnectionError, which is set in the background and read by
 * onPostExecute, which dismisses the dialog, shows any error and unlocks orientation.
 */
package com.elsalix.main;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.galvemex.Sx;
import com.galvemex.SxDevice;
import com.galvemex.SxDialog;
import com.galvemex.SxImg;
import com.galvemex.SxPref;
import com.galvemex.SxZebra;
import com.galvemex.dataobjects.SxChecklistAnswer;
import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An AsyncTask instance can only be executed once, so each print needs a new ZebraPrint.
 */
public class ZebraPrint extends AsyncTask<Void, Void, Void> {
    private ProgressDialog pd;
    /**
     * Null means success; otherwise it holds the message returned by openPrinterConnection, or a
     * fixed message if any exception is thrown.
     */
    private String printerConnectionError;

    @Override
    protected void onPreExecute() {
        // Locking keeps a rotation from recreating the screen under the dialog until onPostExecute
        // unlocks it.
        SxDevice.lockOrientation();
	    // The last two arguments make the dialog indeterminate and not cancelable, so the user
	    // waits until onPostExecute dismisses it.
	    pd = ProgressDialog.show(Session.context, Session.context.getResources().getString(R.string.lib_Alert_Wait), "Sending Information To Printer", true, false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        SxZebra zebra;

        String macAddress = SxPref.getStringPref("MACAddress");
		// Position 0 of the paper-size choice is treated as 2-inch paper; any other position
		// selects the wider 600-wide layout.
		Integer paperSizeItemId = SxPref.getIntPref("PrinterPaperSizePos");
		String printLogoPath = SxPref.getStringPref("PrinterLogoPath");
        SxJob job = Session.getCurrentJob();
		Bitmap logoImage = null;
		// These defaults fit the 400-wide narrow page; each is the maximum character count passed
		// with a MultiLine column.
		int maxHeaderLength = 18, maxItemDescLength = 14, maxItemStockNoLength = 9, maxItemQtyLength = 3, maxQuestionLength = 14, maxAnswerLength = 12;
		int pageWidth = 400, additionalRoom = 0;
		boolean isTwoInch = false;
		if (paperSizeItemId == 0) {
			isTwoInch = true;
		}
		if (paperSizeItemId != 0) {
			// Wider paper: allow longer fields and shift columns right
			maxHeaderLength = 35;
			maxItemDescLength = 28;
			maxItemStockNoLength = 13;
			maxItemQtyLength = 3;
			maxQuestionLength = 28;
			maxAnswerLength = 16;
			pageWidth = 600;
			// additionalRoom moves the Stock No, Qty and answer columns from x=200 and x=350 to
			// x=350 and x=500 on wide paper.
			additionalRoom = 150;
		}

        zebra = new SxZebra(macAddress, pageWidth);
        try {
			//Check logo exists
			if (!Sx.IsNullorEmpty(printLogoPath) && new File(printLogoPath).exists()) {
				// The logo is only read when a path is set and the file exists; otherwise
				// logoImage stays null, and both its height and its print step are skipped.
				logoImage = BitmapFactory.decodeFile(printLogoPath);
			}

            // A non-null result is an error message, so nothing is printed and the message is
            // shown in onPostExecute.
            printerConnectionError = zebra.openPrinterConnection();
            if (printerConnectionError == null) {
				if (job.getTaskType() != Sx.JobType.VEHICLE_CHECK) {
					//Worked out height needed in advance
					int printHeight = 200;
					if (logoImage != null)
						printHeight += 190;
					if (job.getItems().size() > 0)
						printHeight += 105 + (job.getItems().size() * 25);
					if (!Sx.IsNullorEmpty(job.getSignedBy()))
						printHeight += 50;
					if (!Sx.IsNullorEmpty(job.getAdrLine1()))
						printHeight += 25;
					if (!Sx.IsNullorEmpty(job.getOrderNo()))
						printHeight += 25;
					if (job.hasChecklistOneQuestions())
						printHeight += 45 + (job.getChecklistQuestions().size() * 25);
					boolean sigFileNameExists = SxImg.getTempFile(Session.getSignatureFileName()).exists();
					if (sigFileNameExists)
						printHeight += 150;
					//End - Check height needed

					zebra.initialisePrint(printHeight);

                    if (logoImage != null)
    					zebra.printImage(logoImage, 175);

                    // The title gets 13 more characters than the other header values: 31 on narrow
                    // paper and 48 on wide paper.
                    zebra.addTextLine(job.getTypeTitle(), (maxHeaderLength + 13));
					zebra.addLine();

					ArrayList<SxZebra.MultiLine> multiLine = new ArrayList<>();
					// Each MultiLine is an x offset, some text and a maximum length, with null for
					// the fixed labels; values start at x=150 so they line up after the labels.
					multiLine.add(new SxZebra.MultiLine(0, "Note No:", null));
					multiLine.add(new SxZebra.MultiLine(150, job.getDocNo(), maxHeaderLength));
					zebra.addMultiTextLine(multiLine);
					// One list is reused for every row, so it is cleared before each new row is
					// built.
					multiLine.clear();

					multiLine.add(new SxZebra.MultiLine(0, "Customer:", null));
					multiLine.add(new SxZebra.MultiLine(150, job.getCompanyName(), maxHeaderLength));
					zebra.addMultiTextLine(multiLine);

					if (!Sx.IsNullorEmpty(job.getAdrLine1())) {
						multiLine.clear();
						multiLine.add(new SxZebra.MultiLine(0, "Site:", null));
						multiLine.add(new SxZebra.MultiLine(150, job.getAdrLine1(), maxHeaderLength));
						zebra.addMultiTextLine(multiLine);
					}

					if (!Sx.IsNullorEmpty(job.getOrderNo())) {
						multiLine.clear();
						multiLine.add(new SxZebra.MultiLine(0, "Order No:", null));
						multiLine.add(new SxZebra.MultiLine(150, job.getOrderNo(), maxHeaderLength));
						zebra.addMultiTextLine(multiLine);
					}
					multiLine.clear();
					multiLine.add(new SxZebra.MultiLine(150, zebra.getCurrentDate(), maxHeaderLength));
					multiLine.add(new SxZebra.MultiLine(0, "Date:", null));
					zebra.addMultiTextLine(multiLine);

					multiLine.clear();
					multiLine.add(new SxZebra.MultiLine(0, "Served By:", null));
					multiLine.add(new SxZebra.MultiLine(150, job.getStaffName(), maxHeaderLength));
					zebra.addMultiTextLine(multiLine);

					if (job.getItems().size() > 0){
						zebra.addTextLine("Items:", null);
						zebra.addLine();
						multiLine.clear();
						multiLine.add(new SxZebra.MultiLine(0, "Description", null));
						multiLine.add(new SxZebra.MultiLine(200 + additionalRoom, "Stock No", null));
						multiLine.add(new SxZebra.MultiLine(350 + additionalRoom, "Qty", null));
						zebra.addMultiTextLine(multiLine);
						zebra.addLine();
						zebra.addWhiteSpace(10);

						// Items
						for (SxProcessItem item : job.getItems()) {
							String qtyProcessed = null;
							if (item.getQtyProcessed() != null){
								double qtyProcessedDouble = item.getQtyProcessed();
								// Whole quantities print without a decimal point, so 4.0 prints as
								// 4 while 2.5 prints as 2.5. A null quantity leaves the Qty column
								// text null.
								if (qtyProcessedDouble % 1 == 0)
									qtyProcessed = String.format(Locale.ROOT , "%d", (int)qtyProcessedDouble);
								else
									qtyProcessed = String.format(Locale.ROOT, "%s", qtyProcessedDouble);
							}
							multiLine.clear();
							multiLine.add(new SxZebra.MultiLine(0, item.getDescription(), maxItemDescLength));
							multiLine.add(new SxZebra.MultiLine(200 + additionalRoom, item.getStockNo(), maxItemStockNoLength));
							multiLine.add(new SxZebra.MultiLine(350 + additionalRoom, qtyProcessed, maxItemQtyLength));
							zebra.addMultiTextLine(multiLine);
						}
						zebra.addWhiteSpace(25);
					}

					if (job.hasChecklistOneQuestions()) {
						zebra.addLine();
						zebra.addTextLine("Checklist Q+A", null);
						zebra.addLine();
						zebra.addWhiteSpace(10);

						// Checklist Questions
						for (SxChecklistQuestion question : job.getChecklistQuestions()) {
							// The answer stays empty when no answer id matches the selected id; if
							// several match, the last one wins.
							String answer = "";
							for (SxChecklistAnswer ans : question.getAnswers())
								if (ans.getAnswerId() == question.getSelectedAnswerId())
									answer = ans.getAnswer();

							multiLine.clear();
							multiLine.add(new SxZebra.MultiLine(0, question.getQuestion(), maxQuestionLength));
							multiLine.add(new SxZebra.MultiLine(200 + additionalRoom, answer, maxAnswerLength));
							zebra.addMultiTextLine(multiLine);
						}
					}
					zebra.addWhiteSpace(25);
				    // This sends the header, items and checklist as one section before the
				    // signature block is built.
				    zebra.printSection();
					// End - Items and Checklist questions

					// Signature logic
					if (sigFileNameExists){
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The signature is decoded as ARGB_8888 before it is handed to printImage.
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap sigBitmap = BitmapFactory.decodeFile(SxImg.getTempFile(Session.getSignatureFileName()).getPath(), options);

						zebra.addWhiteSpace(25);
						zebra.printImage(sigBitmap, 100);
					}

					if (!Sx.IsNullorEmpty(job.getSignedBy())) {
						zebra.addWhiteSpace(25);
						zebra.addTextLine("Signed By:" + job.getSignedBy(), null);
					}

					zebra.printSection();
					// End - Signature logic
				}
				else {
					//Vehicle Check
					int printHeight = 200;
					if (logoImage != null)
						printHeight += 190;

					boolean sigFileNameExists = SxImg.getTempFile(Session.getSignatureFileName()).exists();
					if (sigFileNameExists)
						printHeight += 175;
					if (job.hasChecklistOneQuestions())
						printHeight += 45 + (job.getChecklistQuestions().size() * 25);

					zebra.initialisePrint(printHeight);
					if (logoImage != null)
						zebra.printImage(logoImage, 175);

					// Header
					zebra.addTextLine("Vehicle Check " + job.getDocNo(), isTwoInch? 30 : 46 );
					zebra.addLine();

					ArrayList<SxZebra.MultiLine> multiLine = new ArrayList<>();
					multiLine.add(new SxZebra.MultiLine(0, "Staff:", null));
					multiLine.add(new SxZebra.MultiLine(150, job.getStaffName(), isTwoInch? 19 : 35));
					zebra.addMultiTextLine(multiLine);

					multiLine.clear();
					multiLine.add(new SxZebra.MultiLine(0, "Date:", null));
					multiLine.add(new SxZebra.MultiLine(150, zebra.getCurrentDate(), maxHeaderLength));

					zebra.addMultiTextLine(multiLine);

					if (job.hasChecklistOneQuestions()){
						zebra.addWhiteSpace(25);
						zebra.addLine();
						zebra.addTextLine("Checklist Q+A", null);
						zebra.addLine();

						// Checklist Questions
						for (SxChecklistQuestion question : job.getChecklistQuestions(1)) {
							String answer = "";
							for (SxChecklistAnswer ans : question.getAnswers())
								if (ans.getAnswerId() == question.getSelectedAnswerId())
									answer = ans.getAnswer();

							multiLine.clear();
							multiLine.add(new SxZebra.MultiLine(0, question.getQuestion(), maxQuestionLength));
							multiLine.add(new SxZebra.MultiLine(200 + additionalRoom, answer, maxAnswerLength));
							zebra.addMultiTextLine(multiLine);
						}
						// The checklist is sent as its own section only when it exists; otherwise
						// the header goes out with the final printSection.
						zebra.printSection();
					}

					// Signature logic
					if (sigFileNameExists){
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap sigBitmap = BitmapFactory.decodeFile(SxImg.getTempFile(Session.getSignatureFileName()).getPath(), options);

						zebra.addWhiteSpace(25);
						zebra.printImage(sigBitmap, 100);

						zebra.addWhiteSpace(25);
						// The signer printed here is the stored UserName preference, not the job's
						// signedBy value.
						zebra.addTextLine("Signed By:" + SxPref.getStringPref("UserName"), null);
					}
					zebra.printSection();
					// End - Signature logic
				}
                // finishPrint ends the job, and the 500 ms sleep delays closing the connection
                // after it.
                zebra.finishPrint();
				Thread.sleep(500);
                zebra.closePrinterConnection();
            }
        } catch (Exception e) {
            // Any failure ends the print with the connection closed and the failure shown.
            printerConnectionError = "The document could not be printed.";
            zebra.closePrinterConnection();
        }
        finally {
	        // The finally block closes the connection on every path, including when
	        // openPrinterConnection returned an error.
	        zebra.closePrinterConnection();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
	    if (pd.isShowing()) {
		    pd.dismiss();
	    }
	    // A dialog can only be made on the main thread, so a printer's error is shown here.
	    if (printerConnectionError != null)
		    SxDialog.showErrorAlert(printerConnectionError);
        // Orientation is unlocked last, after the dialog is dismissed and any error has been
        // shown.
        SxDevice.unlockOrientation();
    }

	//Scales bitmap to the given height and width
	private static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		// Each axis is scaled by target over source, so a 200x100 bitmap resized to height 50 and
		// width 100 gets factors of 0.5 and 0.5. The aspect ratio changes whenever the two factors
		// differ.
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap( bm, 0, 0, width, height, matrix, false);
	}
}
