/*
 * Drives the app under Robolectric through StartApp's helpers to check how a job's items are
 * listed, opened, ticked and matched by barcode and NFC scans. Each test may first call reseed
 * with a fragment of the seeded data and its replacement, then logs in, opens a job by its title
 * and usually starts it, then acts on the screen and asserts both on views and on Session's
 * current job. The helpers read that shared state: item reads the current job's items by position,
 * inRow reads a field from one list row, tab reads the pager's page title, and barcode goes
 * through the action bar's scanner.
 */
package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.find;
import static com.elsalix.main.StartApp.nfc;
import static com.elsalix.main.StartApp.scan;
import static com.elsalix.main.StartApp.select;
import static com.elsalix.main.StartApp.settle;
import static com.elsalix.main.StartApp.tick;
import static com.elsalix.main.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvemex.BarcodeReader_ZXing;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxProcessItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** A job's items: the item list, the item page, and scans by barcode (the scanner screen) and NFC. */
public class ItemJobsTest extends AppTest
{
	/** JSMITH's delivery 1002 without its vehicle, so that it starts without the vehicle check. */
	private static final String DELIVERY_ALONE = "\"vehicleSkiId\": 301, \"chklistId\": 2";

	/**
	 * Positions follow the current job's item list, so in the fencing job item(0) is the panel (10
	 * of them) and item(1) the foot block (12).
	 */
	private static SxProcessItem item(int index)
	{
		return Session.getCurrentJob().getItems().get(index);
	}

	/** The text of the view ID in the list row that shows TEXT. */
	private static String inRow(String text, int id)
	{
		// Climbs from the view showing the text until its parent is the list itself, so the id
		// below is looked up in that one row and cannot match the same id in another row.
		View row = find(text);
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String tab()
	{
		// Maps the pager's current page index to its adapter title, such as "Item List".
		ViewPager pager = (ViewPager) current().findViewById(R.id.pager);
		return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
	}

	/** The action bar's scan button, then the camera sees CODE. */
	private static void barcode(String code) throws Exception
	{
		// The scan button opens the scanner screen first; scan then hands it the code as if the
		// camera had read it.
		click("menu_Scan");
		scan(code);
	}

	@Test
	public void theItemListTicksUnticksMarksAllAndSearches() throws Exception
	{
		// Marks the foot block as off-hired so its row must show the off-hire warning once the job
		// is started.
		reseed("\"stockNo\": \"FEN-FOOT\"", "\"isOffHired\": true, \"stockNo\": \"FEN-FOOT\"");
		logIn("PJONES");
		click("Collect fencing panels from supplier");
		click("Item List");
		// Before the start a row can be neither ticked nor opened, nor all marked.
		assertFalse(find("chkItemList_IsDone").isEnabled());
		// Tapping a row before the start opens no item page, so none of its fields can be found.
		click("Fence foot block");
		assertNull(find("lblItemDetail_Description"));
		assertNull(find("Mark all items"));
		assertNull(find("Off hired: awaiting collection"));

		// Starting is done from the summary tab, and settle gives the start time to land on the
		// Item List tab.
		click("Job Summary");
		click("Start Job");
		settle(1);
		assertEquals("Item List", tab());
		assertEquals("FEN-FOOT", inRow("Fence foot block", R.id.lblItemList_StockNo));
		assertEquals("Off hired: awaiting collection", inRow("Fence foot block", R.id.lblItemList_OffHireWarning));
		// Ticking a row processes its full quantity: 10 of 10 panels and 12 of 12 blocks, and with
		// every row ticked the Mark all box turns checked too.
		tick("Heras fence panel 3.5m");
		tick("Fence foot block");
		assertEquals("10 of 10", inRow("Heras fence panel 3.5m", R.id.lblItemList_CountItems));
		assertEquals("12 of 12", inRow("Fence foot block", R.id.lblItemList_CountItems));
		assertTrue(((CheckBox) find("chkItemList_MarkAll")).isChecked());
		// Unticking clears the quantity to null rather than 0 and keeps mode "M", so the row shows
		// " X 12" and Mark all unchecks.
		tick("Fence foot block");
		assertFalse(item(1).isProcessed());
		assertNull(item(1).getQtyProcessed());
		assertEquals("M", item(1).getMode());
		assertEquals(" X 12", inRow("Fence foot block", R.id.lblItemList_CountItems));
		assertFalse(((CheckBox) find("chkItemList_MarkAll")).isChecked());
		// Mark all fills each item with its own full quantity: 12 for the blocks and 10 for the
		// panels.
		click("Mark all items");
		assertTrue(item(1).isProcessed());
		assertEquals(Double.valueOf(12), item(1).getQtyProcessed());
		assertEquals(Double.valueOf(10), item(0).getQtyProcessed());

		// The search matches descriptions and stock nos.
		type("cedItemList_Search", "foot");
		// The list filters after a short wait, hence the settle after each search text.
		settle(0.5);
		assertNull(find("Heras fence panel 3.5m"));
		assertNotNull(find("Fence foot block"));
		// The text "fen-pnl" is not in either description, so only a stock no match explains the
		// panel showing here.
		type("cedItemList_Search", "fen-pnl");
		settle(0.5);
		assertNotNull(find("Heras fence panel 3.5m"));
		assertNull(find("Fence foot block"));
	}

	@Test
	public void anItemPageKeepsWhatIsEnteredAndTakesTheItemsPhoto() throws Exception
	{
		// The delivery loses its vehicle, so Start Job works from the job page without the vehicle
		// check.
		reseed(DELIVERY_ALONE, "\"vehicleSkiId\": 0, \"chklistId\": 2");
		logIn("JSMITH");
		click("Deliver generator, mixer and lighting tower");
		click("Start Job");
		settle(1);
		click("Lighting tower 4x400W");
		// The lighting tower's page shows its serial no and marks the stock no and meter reading
		// as required through their hints.
		assertEquals("Serial No: LT-0009", ((TextView) find("lblItemDetail_SerialNo")).getText().toString());
		assertEquals("Stock No (required when processed)", ((TextView) find("txtItemDetail_StockNo")).getHint().toString());
		assertEquals("Meter reading (required)", ((TextView) find("txtItemDetail_MeterReading")).getHint().toString());

		// Ticking fills in the required quantity, unticking clears it.
		click("Processed");
		// The required quantity of this item is 1, and ticking copies it into the quantity field.
		assertEquals("1", ((TextView) find("txtItemDetail_QtyProcessed")).getText().toString());
		click("Processed");
		assertFalse(item(2).isProcessed());
		assertNull(item(2).getQtyProcessed());
		click("Processed");
		// Everything entered here must survive leaving the page, which the asserts after back
		// check on item(2).
		type("txtItemDetail_QtyProcessed", "1");
		type("txtItemDetail_StockNo", "LTW400-B");
		type("txtItemDetail_MeterReading", "1234");
		select("cboItemDetail_Status", "Delivered OK");
		type("txtItemDetail_Notes", "Left by gate 2");
		// Tapping the preview starts a photo for this item; StartApp.photo hands back the file
		// written by jpeg.
		click("imgPhotoList_ImgPreview");
		StartApp.photo(jpeg());

		// Going back returns to the Item List tab, where the row now shows the typed stock no.
		back();
		assertEquals("Item List", tab());
		assertEquals("LTW400-B", inRow("Lighting tower 4x400W", R.id.lblItemList_StockNo));
		SxProcessItem tower = item(2);
		assertTrue(tower.isProcessed());
		assertEquals(Double.valueOf(1), tower.getQtyProcessed());
		assertEquals("1234", tower.getMeterReading());
		// Picking "Delivered OK" stores both its status id, 201, and its label.
		assertEquals(201, tower.getItemStatus());
		assertEquals("Delivered OK", tower.getStatus());
		assertEquals("Left by gate 2", tower.getNoteData());
		assertEquals("M", tower.getMode());
		// The photo carries the item's doc ids, as completion looks for them.
		SxImage photo = Session.getCurrentJob().getImages().get(0);
		assertEquals(70003, photo.getPiSourceDocItemId());
		assertTrue(photo.getMbfID() > 0);
	}

	private static String jpeg() throws Exception
	{
		// Writes a blank 64 by 48 bitmap as a quality 90 JPEG into the camera folder; mkdirs makes
		// the folder when it does not yet exist.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "tower.jpg");
		f.getParentFile().mkdirs();
		// The stream closes before the path is returned, so the file is complete when the app
		// reads it.
		try (FileOutputStream out = new FileOutputStream(f))
		{
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	@Test
	public void aScanOnTheJobListOpensAndStartsItsJobOrOffersAnOffHire() throws Exception
	{
		// Scanning from the job list: the scanner screen opens with its title taken from a static
		// field of its nested viewfinder class, read by reflection.
		logIn("PJONES");
		click("menu_Scan");
		assertTrue(current() instanceof BarcodeReader_ZXing);
		assertEquals(current().getIntent().getStringExtra("BarCodeTitle"),
			ReflectionHelpers.getStaticField(Class.forName("com.galvemex.BarcodeReader_ZXing$CustomViewFinderView"), "TRADE_MARK_TEXT"));
		// A code that belongs to an item opens that item's job, starts it on the server (startDT
		// is set) and processes the item's full 10.
		scan("5098765000011");
		assertTrue(current() instanceof MainActivity);
		assertEquals(2002, Session.getCurrentJob().getSyrinxMbwId());
		assertTrue(server.job(2002).has("startDT"));
		assertTrue(item(0).isProcessed());
		assertEquals(Double.valueOf(10), item(0).getQtyProcessed());

		// Back on the job list, a code matching no job's item offers to create an Off Hire
		// instead.
		back();
		barcode("5099999000999");
		assertTrue(current() instanceof MainActivity);
		assertEquals("No associated job was found for the item scanned. Do you wish to create an Off Hire?", alert());
		assertNotNull(find("Create Off Hire"));
	}

	@Test
	public void aTagOnAJobMarksItsItemAndShowsTheItemList() throws Exception
	{
		// A tag read on the job page switches to the Item List tab and marks the matching breaker
		// as 1 of 1 in mode "M".
		logIn("JSMITH");
		click("Collect mixers and breaker");
		nfc("04A1B2C3F1");
		assertEquals("Item List", tab());
		assertEquals("1 of 1", inRow("Breaker 110V heavy duty", R.id.lblItemList_CountItems));
		assertEquals("M", item(1).getMode());
	}

	@Test
	public void scansMatchBarcodesOrRfidsAndOnTheJobListStockNos() throws Exception
	{
		logIn("JSMITH");
		// On the job list a stock no opens the job of its item, in any case.
		barcode("brk110");
		assertEquals(1003, Session.getCurrentJob().getSyrinxMbwId());
		assertTrue(item(1).isProcessed());
		// Job 1003 still needs the vehicle check, so the alert comes after the job is opened and
		// its item marked.
		assertEquals("You must complete the vehicle check prior to starting jobs", alert());
		click("OK");
		// On a job only the barcode (scanner) or the RFID (tag) counts.
		barcode("MIX110");
		assertEquals("This barcode does not belong to any item on this job.", alert());
		click("OK");
		nfc("5012345000110");
		assertEquals("This RFID tag does not belong to any item on this job.", alert());
		click("OK");
		// Neither the stock no scanned nor the barcode read as a tag marked item 0; only the
		// barcode scanned marks it, with 3.
		assertFalse(item(0).isProcessed());
		barcode("5012345000110");
		assertEquals(Double.valueOf(3), item(0).getQtyProcessed());
		// A scan while an alert shows is ignored; RFIDs compare in any case.
		item(1).setProcessed(false);
		nfc("04A1B2C3FF");
		nfc("04a1b2c3f1");
		assertFalse(item(1).isProcessed());
		click("OK");
		nfc("04a1b2c3f1");
		assertTrue(item(1).isProcessed());
	}

	@Test
	public void aScanOnAnItemPageSetsItsStockNoOnDeliveriesOnly() throws Exception
	{
		// PJONES's collection is of type 2 here, and an item status of type 25 exists.
		reseed("\": 28,", "\": 2,");
		logIn("PJONES");
		click("Deliver breakers to plot 4");
		click("Start Job");
		settle(1);
		click("Breaker 110V heavy duty (any unit)");
		// On a delivery the scanned code becomes the item's stock no, shown in the field and a
		// toast, while the item stays unprocessed in mode "M".
		barcode("BR-0051");
		assertEquals("BR-0051", ((TextView) find("txtItemDetail_StockNo")).getText().toString());
		assertEquals("Barcode scanned - Stock No set to BR-0051", ShadowToast.getTextOfLatestToast());
		assertEquals("BR-0051", item(0).getStockNo());
		assertEquals("M", item(0).getMode());
		assertFalse(item(0).isProcessed());

		// Other job types keep their stock nos, and list only their own item statuses.
		back();
		back();
		click("Collect fencing panels from supplier");
		click("Start Job");
		settle(1);
		click("Fence foot block");
		// This job type shows no status box, and a scan here leaves the stock no at FEN-FOOT and
		// the item unprocessed.
		assertNull(find("cboItemDetail_Status"));
		barcode("5098765000028");
		assertEquals("FEN-FOOT", item(1).getStockNo());
		assertFalse(item(1).isProcessed());
		assertTrue(Session.getItemStatusValues(2).isEmpty());
	}

	@Test
	public void beforeVersion4361AScanOnAnItemPageMarksTheItem() throws Exception
	{
		reseed("\"WSVersion\": \"4.3.7.0\"", "\"WSVersion\": \"4.3.6.0\"");
		logIn("PJONES");
		click("Collect fencing panels from supplier");
		click("Start Job");
		settle(1);
		click("Heras fence panel 3.5m");
		// On the panel's page, the code of the foot block processes the foot block, item(1), with
		// all 12, and the toast names its stock no and description.
		barcode("5098765000028");
		assertTrue(item(1).isProcessed());
		assertEquals(Double.valueOf(12), item(1).getQtyProcessed());
		assertEquals("FEN-FOOT - Fence foot block", ShadowToast.getTextOfLatestToast());
		assertEquals("FEN-FOOT", item(1).getStockNo());
		// A code that matches no item of the job still gives the barcode alert.
		barcode("5098765000999");
		assertEquals("This barcode does not belong to any item on this job.", alert());
	}
}
