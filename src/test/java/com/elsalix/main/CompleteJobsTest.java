/*
 * Drives the job Signature tab through the UI, then checks the app's preferences, the signature
 * file and what the local web service and the printer received. Each test logs in, opens a job,
 * reaches the Signature tab with tab(), and signs with sign(). Then it completes the job and reads
 * the server's copy, or prints and reads the printer's output file through printed(). seed()
 * restarts the server from an edited seed before the test logs in. Some tests set the static
 * printer state, and printerOn() resets it after each one so the change does not carry into the
 * next test.
 */
package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.draw;
import static com.elsalix.main.StartApp.drawer;
import static com.elsalix.main.StartApp.find;
import static com.elsalix.main.StartApp.location;
import static com.elsalix.main.StartApp.settle;
import static com.elsalix.main.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvemex.SxImg;
import com.galvemex.SxPref;
import com.galvemex.views.Signature;
import com.google.gson.JsonObject;
import com.zebra.sdk.printer.PrinterStatus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.WebService;

/** The Signature tab: signing, completing, email recipients, Print Settings and the docket print, against the web-service stand-in. */
public class CompleteJobsTest extends AppTest
{
	/** Logs in, opens the job and starts it. */
	private void start(String user, String job) throws Exception
	{
		// The job is opened from the list by its title, and Start Job is clicked before settle()
		// so the started job's screens have loaded before the caller goes on.
		logIn(user);
		click(job);
		click("Start Job");
		settle(1);
	}

	/** Logs JSMITH in, starts the vehicle check with its reg and odometer, and shows its Signature tab. */
	private void startTheVehicleCheck() throws Exception
	{
		// The vehicle check asks for two values in turn through the same prompt field: the
		// registration first, then the odometer reading, each confirmed with OK.
		logIn("JSMITH");
		click("Daily walk-round check");
		click("btnJobDetail_StartJob");
		type("txtPromptTxt_Text", "AB12 CDE");
		click("OK");
		type("txtPromptTxt_Text", "84300");
		click("OK");
		settle(1);
		tab("Signature");
	}

	/** Turns the job's tabs one at a time, as a person taps the title beside, until TITLE shows. */
	private static void tab(String title) throws Exception
	{
		// First finds the index of the page whose title equals TITLE. Then it clicks the title of
		// the neighbouring page until that index is current, so every page between the two is
		// shown in passing. For example, going from page 0 to page 2 clicks page 1's title and
		// then page 2's.
		ViewPager pager = (ViewPager) current().findViewById(R.id.pager);
		int to = 0;
		while (!title.equals(pager.getAdapter().getPageTitle(to)))
			to++;
		while (pager.getCurrentItem() != to)
			click(pager.getAdapter().getPageTitle(pager.getCurrentItem() + (to > pager.getCurrentItem() ? 1 : -1)).toString());
	}

	/**
	 * Opens the signature dialog by clicking the box, draws a stroke and confirms, which writes
	 * the signature file that signed() looks for.
	 */
	private static void sign() throws Exception
	{
		click("lblSignature_Signature");
		draw();
		click("OK");
	}

	/**
	 * The signature box, whose hint and click listeners show whether the job can still be signed.
	 */
	private static TextView box()
	{
		return (TextView) find("lblSignature_Signature");
	}

	/**
	 * True while the session's signature file exists among the temp images. It is written when a
	 * drawn signature is confirmed, and removed by Clear or by ticking Nobody On Site.
	 */
	private static boolean signed()
	{
		return SxImg.getTempFile(Session.getSignatureFileName()).exists();
	}

	/** Restarts the stand-in from a copy of the seed with each text replaced by the one after it. */
	private void seed(String... textThenReplacement) throws Exception
	{
		// The arguments are taken in pairs, so an odd count throws on the missing replacement.
		// Each replace acts on the result of the one before and changes every occurrence, not just
		// the first.
		String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8");
		for (int i = 0; i < textThenReplacement.length; i += 2)
			text = text.replace(textThenReplacement[i], textThenReplacement[i + 1]);
		Path copy = Files.createTempFile("seed", ".json");
		Files.write(copy, text.getBytes("UTF-8"));
		// The running server is stopped before the new one starts. Port 0 lets the system pick a
		// free port, so code that builds the service address has to ask the server for its port.
		server.stop();
		server = WebService.start(0, copy.toString());
	}

	/** Picks the answer on the checklist row of the question, and types its notes. */
	private static void answer(String question, String answer, String notes) throws Exception
	{
		// The question's label and its answer spinner and notes field share a parent row, so the
		// row is found from the label.
		View row = (View) find(question).getParent();
		Spinner answers = (Spinner) row.findViewById(R.id.cboChecklist_Answer);
		// Selects the last entry whose text equals ANSWER. If nothing matches, the spinner keeps
		// its selection.
		for (int i = 0; i < answers.getCount(); i++)
			if (answer.equals(String.valueOf(answers.getItemAtPosition(i))))
				answers.setSelection(i);
		((TextView) row.findViewById(R.id.txtChecklist_Notes)).setText(notes);
		// Gives the selection and text listeners time to store the answer before the caller moves
		// on.
		settle(0.5);
	}

	/** A black logo image file. */
	private static String logo() throws Exception
	{
		// The image is written once into the app's files directory. Later calls in the same run
		// return the same path, so tests can compare it with the stored logo preference.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png");
		if (!file.exists())
		{
			// A 60 by 20 image filled with black, so a printed logo has dots to send. For PNG the
			// quality argument has no effect.
			Bitmap black = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
			black.eraseColor(Color.BLACK);
			try (OutputStream out = new FileOutputStream(file))
			{
				black.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return file.getAbsolutePath();
	}

	/** What the printer at this address has been sent by its Nth print, the date and images' dots masked. */
	private static String printed(String mac, int n) throws Exception
	{
		// The output file is named from the address with its colons removed and the print's
		// number. For example, the first print to AC:3F:A4:52:10:07 is read from
		// zebra_AC3FA4521007_1.cpcl. A missing file means nothing was printed, and null is
		// returned.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zebra_" + mac.replace(":", "") + "_" + n + ".cpcl");
		if (!file.exists())
			return null;
		// Replaces the printed date and time with DATE so expected text stays fixed. It also
		// replaces the hex data after an EG command's four numbers with DOTS, keeping the position
		// and size.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("\\d\\d/\\d\\d/\\d\\d  \\d\\d:\\d\\d \\w+", "DATE")
				.replaceAll("(EG \\d+ \\d+ \\d+ \\d+) [0-9A-F]+", "$1 DOTS");
	}

	/** The printer is switched back on after each test. */
	@After
	public void printerOn()
	{
		// deviceState is static, so a test that pauses or switches off the printer would otherwise
		// leave it that way for the tests after it.
		PrinterStatus.deviceState = PrinterStatus.READY;
	}

	@Test
	public void signClearAndNobodyOnSite() throws Exception
	{
		start("PJONES", "Collect fencing panels from supplier");
		tab("Signature");
		// An unsigned box shows the prompt hint. Once a signature is confirmed the hint is empty,
		// because the box then shows the image.
		assertEquals("Please sign here", box().getHint());
		click("lblSignature_Signature");
		assertFalse(Signature.IsDrawn());
		draw();
		assertTrue(Signature.IsDrawn());
		click("OK");
		assertEquals("", box().getHint());
		assertTrue(signed());

		// Clearing the drawing and confirming deletes the saved signature, so the box asks to be
		// signed again.
		click("lblSignature_Signature");
		click("Clear");
		assertFalse(Signature.IsDrawn());
		click("OK");
		assertEquals("Please sign here", box().getHint());
		assertFalse(signed());

		sign();
		// Ticking Nobody On Site fills the receiver's name, discards the signature and stops the
		// box from opening the dialog. Unticking empties the name, and a new signature is then
		// needed.
		click("chkSignature_NobodyOnSite");
		assertEquals("Nobody On Site", ((TextView) find("cedSignature_ReceiversName")).getText().toString());
		assertFalse(signed());
		assertFalse(box().hasOnClickListeners());
		click("chkSignature_NobodyOnSite");
		assertEquals("", ((TextView) find("cedSignature_ReceiversName")).getText().toString());
		assertEquals("Please sign here", box().getHint());
		sign();
		assertTrue(signed());
	}

	@Test
	public void completeADeliveryWithItsRecipients() throws Exception
	{
		start("PJONES", "Deliver breakers to plot 4");
		// Marking every item and giving the one item a stock number clears the item checks that
		// would otherwise block completion.
		click("chkItemList_MarkAll");
		click("Breaker 110V heavy duty (any unit)");
		type("txtItemDetail_StockNo", "BRK110");
		back();
		tab("Signature");
		// On the Signature tab the app first asks whether the job's contact is the person signing.
		// Yes fills in the receiver's name.
		assertEquals("Is Ann Lee signing this?", alert());
		click("Yes");
		sign();

		click("btnSignature_Email");
		assertNotNull(find("Ann Lee"));
		((View) find("Northgate site office").getParent().getParent()).findViewById(R.id.chkEmailRecipientrow_checkbox).performClick();
		type("txtEmailRecipient", "foreman.example");
		click("Add");
		// An entry without an @ is refused with a toast and added to no list.
		assertEquals("An email address must contain an @ symbol", ShadowToast.getTextOfLatestToast());
		assertNull(find("Additional Recipient"));
		type("txtEmailRecipient", "foreman@northgatehomes.example");
		click("Add");
		assertNotNull(find("Additional Recipient"));
		click("OK");

		click("Mark Complete");
		settle(2);
		JsonObject done = server.job(2001);
		assertTrue(done.get("isJobComplete").getAsBoolean());
		assertEquals("Ann Lee", done.get("signedBy").getAsString());
		// Recipients are joined with "; " after each one, including the last: the contact, then
		// the ticked site office, then the added address.
		assertEquals("ann.lee@northgatehomes.example; site@northgatehomes.example; foreman@northgatehomes.example; ", done.get("emailTo").getAsString());
		assertNotNull(BitmapFactory.decodeByteArray(server.signature(2001), 0, server.signature(2001).length));
		assertNull(find("Deliver breakers to plot 4"));
		assertNotNull(find("Collect fencing panels from supplier"));
	}

	@Test
	public void itemChecksStopCompletion() throws Exception
	{
		// The item is seeded to need two photos, so that check can be reached once the item is
		// processed.
		seed("\"itemDesc\": \"Breaker 110V heavy duty (any unit)\",", "\"itemDesc\": \"Breaker 110V heavy duty (any unit)\", \"photoRequired\": true, \"reqPhotos\": 2,");
		start("PJONES", "Deliver breakers to plot 4");
		tab("Signature");
		// No to the signer question leaves the receiver's name to be typed.
		click("No");
		type("cedSignature_ReceiversName", "Ann Lee");
		sign();
		click("Mark Complete");
		// The item checks run in this order: processed, then photos, then stock number. Each is
		// met in turn to reach the next one.
		assertEquals("The item 'Breaker 110V heavy duty (any unit) ()' has not been marked as processed.  "
				+ "Please mark this item as processed or set notes against this item before marking this job as complete.", alert());
		click("OK");
		tab("Item List");
		click("chkItemList_MarkAll");
		tab("Signature");
		click("Mark Complete");
		assertEquals("The item 'Breaker 110V heavy duty (any unit) ()' requires 2 photos and 0 were  found."
				+ "  Please ensure this item has a minimum of 2 photos taken before completing this job.", alert());
		click("OK");
		tab("Item List");
		click("Breaker 110V heavy duty (any unit)");
		// Notes against the item clear the photo check without any photos, so the stock number
		// check is reached.
		type("txtItemDetail_Notes", "Photos on the delivery note");
		back();
		tab("Signature");
		click("Mark Complete");
		assertEquals("The item 'Breaker 110V heavy duty (any unit) has no stock number set against it.", alert());
		assertFalse(Session.getCurrentJob().getIsJobComplete());
	}

	@Test
	public void meterReadingTimeSignatureAndGpsChecks() throws Exception
	{
		logIn("JSMITH");
		// This job shows a dialog that OK dismisses before the job can be started.
		click("250 hour service on site");
		click("OK");
		click("Start Job");
		settle(1);
		click("chkItemList_MarkAll");
		tab("Signature");
		click("Mark Complete");
		// The meter reading for a metered item is checked before anything on the Signature tab.
		assertEquals("A meter reading must be entered for 'Generator 60kVA (GEN60)' before completing this job.", alert());
		click("OK");
		tab("Item List");
		click("Generator 60kVA");
		type("txtItemDetail_MeterReading", "1250");
		back();
		tab("Signature");
		click("Mark Complete");
		// Here the receiver and signature check fails while a worked time is still set.
		assertEquals("You must set the Received By name and add a signature or mark as 'Nobody On Site' before completing the job", alert());
		click("OK");
		// The Notes tab keeps the time its lists show as soon as it is left, so only a job without one is stopped.
		Session.getCurrentJob().setTimeWorkedHrs(null);
		// With the time cleared, the time check is reported instead of the receiver one, so time
		// is checked first. Passing through the Notes tab sets the time again.
		Session.getCurrentJob().setTimeWorkedMins(null);
		click("Mark Complete");
		assertEquals("You must enter the travel/work time spent on the job first", alert());
		click("OK");
		tab("Notes");
		tab("Signature");

		// A signature without a receiver's name still fails the same check: both are needed,
		// unless the job is marked Nobody On Site.
		sign();
		click("Mark Complete");
		assertEquals("You must set the Received By name and add a signature or mark as 'Nobody On Site' before completing the job", alert());
		click("OK");
		type("cedSignature_ReceiversName", "Site foreman");
		// With location off, completion pauses on the GPS question. No carries on and completes
		// the job, which the settle then syncs to the server.
		location(false);
		click("Mark Complete");
		assertEquals("GPS is not enabled. Would you like to open the location settings?", alert());
		assertFalse(Session.getCurrentJob().getIsJobComplete());
		click("No");
		settle(2);
		assertTrue(server.job(1004).get("isJobComplete").getAsBoolean());
		assertEquals("Site foreman", server.job(1004).get("signedBy").getAsString());
	}

	@Test
	public void aVehicleCheckNeedsEveryAnswerAndNotesForAFailure() throws Exception
	{
		startTheVehicleCheck();
		click("Mark Complete");
		// Unanswered questions are reported before the notes that a failed answer needs.
		assertEquals("There are unanswered checklist questions.  Please answer all checklist questions before marking as complete.", alert());
		click("OK");
		tab("Checklist");
		answer("Tyres and wheel nuts", "Pass", "");
		answer("Lights and indicators", "Fail", "");
		answer("Brakes and air leaks", "Pass", "");
		tab("Signature");
		click("Mark Complete");
		assertEquals("The answer 'Fail' you have provided for the checklist question 'Lights and indicators' requires notes to be entered.", alert());
		click("OK");
		tab("Checklist");
		answer("Lights and indicators", "Fail", "Nearside lens cracked");
		tab("Signature");
		sign();
		// A stored printer address and an enabled Bluetooth adapter let Print send straight away.
		SxPref.setStringPref("MACAddress", "AC:3F:A4:52:10:07");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click("btnSignature_Print");
		// On 2-inch paper, question text is cut to 14 characters in the first column, and answers
		// sit at x 200. The signature image comes after the questions, and the Signed By line is
		// 150 dots below the image.
		assertEquals("! UTILITIES\r\nJOURNAL\r\nSETFF 0 0\r\nPRINT\r\n"
				+ "! 0 200 200 495 1\r\nPW 400 1\r\n"
				+ "T 7 0 0 0 Vehicle Check VC10001\r\n"
				+ "LINE 0 25 400 25 2\r\n"
				+ "T 7 0 0 35 Staff:\r\nT 7 0 150 35 John Smith\r\n"
				+ "T 7 0 0 60 Date:\r\nT 7 0 150 60 DATE\r\n"
				+ "LINE 0 110 400 110 2\r\nT 7 0 0 120 Checklist Q+A\r\nLINE 0 145 400 145 2\r\n"
				+ "T 7 0 0 155 Tyres and whee\r\nT 7 0 200 155 Pass\r\n"
				+ "T 7 0 0 180 Lights and ind\r\nT 7 0 200 180 Fail\r\n"
				+ "T 7 0 0 205 Brakes and air\r\nT 7 0 200 205 Pass\r\n"
				+ "EG 34 100 66 255 DOTS\r\n"
				+ "T 7 0 0 405 Signed By:JSMITH\r\n"
				+ "FORM\r\nPRINT\r\n", printed("AC:3F:A4:52:10:07", 1));
		click("Mark Complete");
		// A failed check asks for failure notes when completing. An empty answer is refused, and
		// the job stays incomplete.
		assertNotNull(find("Enter Vehicle Check Failure Notes :"));
		click("OK");
		assertEquals("You must enter a reason as to why this vehicle check failed before completing the job", alert());
		click("OK");
		assertFalse(Session.getCurrentJob().getIsJobComplete());
		click("Mark Complete");
		type("txtPromptTxt_Text", "Lens taped, workshop told");
		click("OK");
		settle(2);
		// The typed reason is stored with a "Vehicle Check Failure: " prefix in the job's
		// completion notes.
		assertEquals("Vehicle Check Failure: Lens taped, workshop told", server.job(1001).get("completeNotes").getAsString());
		assertTrue(server.job(1001).get("isJobComplete").getAsBoolean());
	}

	@Test
	public void aSignedVehicleCheckWithoutAChecklistPrintsItsSignature() throws Exception
	{
		// Removing the checklist id leaves the check with no questions, so there are no answers to
		// require or print.
		seed("\"lastMeterReading\": 84215, \"chklistId\": 1,", "\"lastMeterReading\": 84215,");
		startTheVehicleCheck();
		sign();
		SxPref.setStringPref("MACAddress", "AC:3F:A4:52:10:07");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click("btnSignature_Print");
		// Without a checklist, the signature's EG line comes first in the output, yet it is placed
		// at y 110, below the header. Signed By follows 150 dots lower, at 260.
		assertEquals("! UTILITIES\r\nJOURNAL\r\nSETFF 0 0\r\nPRINT\r\n"
				+ "! 0 200 200 375 1\r\nPW 400 1\r\n"
				+ "EG 34 100 66 110 DOTS\r\n"
				+ "T 7 0 0 0 Vehicle Check VC10001\r\n"
				+ "LINE 0 25 400 25 2\r\n"
				+ "T 7 0 0 35 Staff:\r\nT 7 0 150 35 John Smith\r\n"
				+ "T 7 0 0 60 Date:\r\nT 7 0 150 60 DATE\r\n"
				+ "T 7 0 0 260 Signed By:JSMITH\r\n"
				+ "FORM\r\nPRINT\r\n", printed("AC:3F:A4:52:10:07", 1));
	}

	@Test
	public void aDefectNeedsNotesADisclaimerItsAgreementAndTheOptionsAreRead() throws Exception
	{
		// Jobs seeded as Purchase Order Collection become Vehicle Defects with a disclaimer that
		// must be agreed to. Email is switched off, completion asks before syncing, and the Nobody
		// On Site wording is changed.
		seed("\"typeId\": 28, \"typeDesc\": \"Purchase Order Collection\"", "\"typeId\": 29, \"typeDesc\": \"Vehicle Defect\"",
				"\"raisedBy\": \"Hire Desk\", \"staffName\": \"Paula Jones\"", "\"raisedBy\": \"Hire Desk\", \"staffName\": \"Paula Jones\", \"signatureDisclaimer\": \"Goods received in good condition.\", \"useSignatureConfirmation\": true",
				"\"name\": \"EmailConfigured\", \"value\": \"1\"", "\"name\": \"EmailConfigured\", \"value\": \"0\"",
				"\"name\": \"SyncOnComplete\", \"value\": \"Y\"", "\"name\": \"SyncOnComplete\", \"value\": \"A\"",
				"\"name\": \"NobodyOnSite\", \"value\": \"Nobody On Site\"", "\"name\": \"NobodyOnSite\", \"value\": \"Left at the gate\"");
		start("PJONES", "Deliver breakers to plot 4");
		click("Breaker 110V heavy duty (any unit)");
		type("txtItemDetail_Notes", "Not needed on site");
		back();
		tab("Signature");
		click("No");
		// The disclaimer shows, the Email button is gone and the box cannot be signed until the
		// terms are agreed.
		assertNotNull(find("Goods received in good condition."));
		assertNull(find("btnSignature_Email"));
		assertFalse(box().hasOnClickListeners());
		click("Mark Complete");
		assertEquals("You must accept the terms and conditions before completing this job", alert());
		click("OK");
		click("I agree to the above");
		assertEquals("Please sign here", box().getHint());
		assertTrue(box().hasOnClickListeners());
		click("chkSignature_NobodyOnSite");
		assertEquals("Left at the gate", ((TextView) find("cedSignature_ReceiversName")).getText().toString());
		back();

		click("Yorkshire Fencing Supplies");
		click("Start Job");
		settle(1);
		click("chkItemList_MarkAll");
		tab("Signature");
		// The defect job has no Print button, and it needs completion notes from the Notes tab.
		assertNull(find("btnSignature_Print"));
		click("Mark Complete");
		assertEquals("You must enter notes before marking this job as complete.", alert());
		click("OK");
		tab("Notes");
		type("txtNotes_Notes", "Mirror cracked");
		tab("Signature");
		click("Mark Complete");
		// Completion stops on the synchronise question, and the server has no completion until Yes
		// is chosen.
		assertEquals("Do you want to synchronise", alert());
		assertFalse(server.job(2002).has("isJobComplete"));
		click("Yes");
		settle(2);
		assertEquals("Mirror cracked", server.job(2002).get("completeNotes").getAsString());
	}

	@Test
	public void printSettingsPickAFoundPrinterALogoAndThePaperSize() throws Exception
	{
		logIn("PJONES");
		drawer();
		click("Print Settings");
		// The first Discover Printers click only turns Bluetooth on. The second lists the printers
		// found, leaving out devices that are not printers, such as the phone.
		click("Discover Printers");
		assertEquals("Bluetooth enabled", ShadowToast.getTextOfLatestToast());
		click("Discover Printers");
		assertNotNull(find("AC:3F:A4:52:10:07"));
		assertNull(find("Phone"));
		click("Label printer");
		click("OK");
		assertEquals("Label printer", SxPref.getStringPref("PrinterFriendlyName"));
		assertEquals("AC:3F:A4:52:10:07", SxPref.getStringPref("MACAddress"));
		assertNotNull(find("Remove Printer"));

		// The "3 inch" entry is stored as paper-size position 1.
		StartApp.select("cboPrintSettings_PaperSize", "3 inch");
		assertEquals(1, SxPref.getIntPref("PrinterPaperSizePos"));
		click("Choose Logo");
		StartApp.pick(logo());
		assertEquals(logo(), SxPref.getStringPref("PrinterLogoPath"));
		assertNotNull(find("logo.png"));
		click("Remove Logo");
		// Removing the logo or the printer stores an empty string, not a missing preference.
		assertEquals("", SxPref.getStringPref("PrinterLogoPath"));
		assertNotNull(find("No image set"));
		click("Remove Printer");
		assertEquals("", SxPref.getStringPref("MACAddress"));
		assertNotNull(find("Discover Printers"));

		// A discovery that finishes while the person is away shows its printers on return.
		find("Discover Printers").performClick();
		StartApp.step("leave");
		settle(0.5);
		StartApp.step("return");
		assertNotNull(find("AC:3F:A4:52:10:07"));
		click("Cancel");
		// An image the media store no longer holds sets no logo.
		click("Choose Logo");
		// The activity gets back a picked image under a media-store id that has no entry, as if
		// returned from outside the app.
		shadowOf(current()).receiveResult(StartApp.outside, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
		settle(0.5);
		assertNotNull(find("No image set"));
	}

	@Test
	public void printTheDocketOfASignedJob() throws Exception
	{
		start("PJONES", "Collect fencing panels from supplier");
		click("chkItemList_MarkAll");
		tab("Signature");
		type("cedSignature_ReceiversName", "Dave Marsh");
		sign();
		// With no printer address stored, printing is refused with an alert.
		click("btnSignature_Print");
		assertEquals("You must set up a printer to use via 'Print Settings' before attempting to use this feature", alert());
		click("OK");

		SxPref.setStringPref("MACAddress", "AC:3F:A4:52:10:07");
		// With Bluetooth off, the first Print click turns it on and prints nothing. The second
		// click prints.
		click("btnSignature_Print");
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertNull(printed("AC:3F:A4:52:10:07", 1));
		click("btnSignature_Print");
		// On 400-dot paper the customer is cut to 18 characters, and descriptions to 14. Stock
		// numbers sit at x 200 and quantities at x 350, and the date's value is written before its
		// label. Signed By is 150 dots below the signature image.
		assertEquals("! UTILITIES\r\nJOURNAL\r\nSETFF 0 0\r\nPRINT\r\n"
				+ "! 0 200 200 555 1\r\nPW 400 1\r\n"
				+ "T 7 0 0 0 Purchase Order Collection\r\n"
				+ "LINE 0 25 400 25 2\r\n"
				+ "T 7 0 0 35 Note No:\r\nT 7 0 150 35 PO50077\r\n"
				+ "T 7 0 0 60 Customer:\r\nT 7 0 150 60 Yorkshire Fencing \r\n"
				+ "T 7 0 150 85 DATE\r\nT 7 0 0 85 Date:\r\n"
				+ "T 7 0 0 110 Served By:\r\nT 7 0 150 110 Paula Jones\r\n"
				+ "T 7 0 0 135 Items:\r\n"
				+ "LINE 0 160 400 160 2\r\n"
				+ "T 7 0 0 170 Description\r\nT 7 0 200 170 Stock No\r\nT 7 0 350 170 Qty\r\n"
				+ "LINE 0 195 400 195 2\r\n"
				+ "T 7 0 0 215 Heras fence pa\r\nT 7 0 200 215 FEN-PNL\r\nT 7 0 350 215 10\r\n"
				+ "T 7 0 0 240 Fence foot blo\r\nT 7 0 200 240 FEN-FOOT\r\nT 7 0 350 240 12\r\n"
				+ "EG 34 100 66 340 DOTS\r\n"
				+ "T 7 0 0 490 Signed By:Dave Marsh\r\n"
				+ "FORM\r\nPRINT\r\n", printed("AC:3F:A4:52:10:07", 1));
	}

	@Test
	public void aPrinterNotReadyIsReportedAndWidePaperTakesTheLogo() throws Exception
	{
		start("PJONES", "Collect fencing panels from supplier");
		click("chkItemList_MarkAll");
		tab("Signature");
		SxPref.setStringPref("MACAddress", "AC:3F:A4:52:10:07");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A paused printer and a printer that is switched off each give their own alert, and
		// neither writes output.
		PrinterStatus.deviceState = PrinterStatus.PAUSED;
		click("btnSignature_Print");
		assertEquals("Cannot print because the printer is paused.", alert());
		click("OK");
		PrinterStatus.deviceState = PrinterStatus.OFF;
		click("btnSignature_Print");
		assertEquals("Could not establish connection to printer \n Please check your settings and ensure that the printer is switched on.", alert());
		click("OK");
		PrinterStatus.deviceState = PrinterStatus.READY;
		assertNull(printed("AC:3F:A4:52:10:07", 1));

		// Position 1 is the wide paper. It prints 600 dots wide, puts the logo at the top and
		// moves everything else down by 200 dots: for example, Note No moves from 35 to 235.
		// Columns move to x 350 and 500, and text is not cut.
		SxPref.setIntPref("PrinterPaperSizePos", 1);
		SxPref.setStringPref("PrinterLogoPath", logo());
		click("btnSignature_Print");
		// Nothing is signed in this test, so the output has no signature image and no Signed By
		// line.
		assertEquals("! UTILITIES\r\nJOURNAL\r\nSETFF 0 0\r\nPRINT\r\n"
				+ "! 0 200 200 545 1\r\nPW 600 1\r\n"
				+ "EG 50 175 100 0 DOTS\r\n"
				+ "T 7 0 0 200 Purchase Order Collection\r\n"
				+ "LINE 0 225 600 225 2\r\n"
				+ "T 7 0 0 235 Note No:\r\nT 7 0 150 235 PO50077\r\n"
				+ "T 7 0 0 260 Customer:\r\nT 7 0 150 260 Yorkshire Fencing Supplies\r\n"
				+ "T 7 0 150 285 DATE\r\nT 7 0 0 285 Date:\r\n"
				+ "T 7 0 0 310 Served By:\r\nT 7 0 150 310 Paula Jones\r\n"
				+ "T 7 0 0 335 Items:\r\n"
				+ "LINE 0 360 600 360 2\r\n"
				+ "T 7 0 0 370 Description\r\nT 7 0 350 370 Stock No\r\nT 7 0 500 370 Qty\r\n"
				+ "LINE 0 395 600 395 2\r\n"
				+ "T 7 0 0 415 Heras fence panel 3.5m\r\nT 7 0 350 415 FEN-PNL\r\nT 7 0 500 415 10\r\n"
				+ "T 7 0 0 440 Fence foot block\r\nT 7 0 350 440 FEN-FOOT\r\nT 7 0 500 440 12\r\n"
				+ "FORM\r\nPRINT\r\n", printed("AC:3F:A4:52:10:07", 1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDrawnStrokeIsKeptAndPrinted() throws Exception
	{
		start("PJONES", "Collect fencing panels from supplier");
		tab("Signature");
		sign();
		// At least one black pixel shows the stroke was saved, and the white corner shows the
		// background was filled.
		Bitmap saved = BitmapFactory.decodeFile(SxImg.getTempFile(Session.getSignatureFileName()).getPath());
		int black = 0;
		for (int x = 0; x < saved.getWidth(); x++)
			for (int y = 0; y < saved.getHeight(); y++)
				if (saved.getPixel(x, y) == Color.BLACK)
					black++;
		assertTrue(black > 0);
		assertEquals(Color.WHITE, saved.getPixel(0, 0));

		SxPref.setStringPref("MACAddress", "AC:3F:A4:52:10:07");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click("btnSignature_Print");
		// The file is read directly, not through printed(), because printed() would mask the dots
		// this check reads.
		String cpcl = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "zebra_AC3FA4521007_1.cpcl").toPath()), "UTF-8");
		// The hex data after EG must contain at least one non-zero digit, so the printed signature
		// is not blank.
		assertTrue(cpcl.matches("(?s).*\\r\\nEG 34 100 66 \\d+ 0*[1-9A-F][0-9A-F]*\\r\\n.*"));
	}
}
