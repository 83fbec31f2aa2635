/*
 * Drives the drawer's rows through the UI: creating off-hire and vehicle-defect jobs, listing
 * completed vehicle checks, About, and the screens that follow. The server's data and the opened
 * job are then checked. offHirePrompt() fills the off-hire search prompt, and opened() confirms a
 * job screen is showing before returning the session's current job. Tests that change the seed
 * call reseed() before logging in, and network(false) switches off the connection so each row
 * reports it.
 */
package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.draw;
import static com.elsalix.main.StartApp.drawer;
import static com.elsalix.main.StartApp.find;
import static com.elsalix.main.StartApp.network;
import static com.elsalix.main.StartApp.settle;
import static com.elsalix.main.StartApp.top;
import static com.elsalix.main.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galvemex.Sx;
import com.galvemex.SxDialog;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.fragments.SxPrintSettingsFragment;
import com.galvemex.fragments.SxUnsynchedPhotosFragment;
import com.galvemex.interfaces.SxNfcListener;
import com.galvemex.interfaces.SxScanListener;

import org.junit.Test;

import java.lang.reflect.Field;

/** Create Off Hire, Create Vehicle Defect, Completed Veh. Checks and About, from the drawer, against the web-service stand-in. */
public class DrawerJobsTest extends AppTest
{
	/** The job the app has opened, after checking that a job's screen shows. */
	private static SxJob opened()
	{
		// The failure message is the fragment's own text, which shows which screen opened instead
		// of a job.
		assertTrue(String.valueOf(Session.currentFragment), Session.currentFragment instanceof Job_TabFragment);
		return Session.getCurrentJob();
	}

	private static String text(String id)
	{
		return ((TextView) find(id)).getText().toString();
	}

	private static String string(int id)
	{
		// Resource strings come from the current activity, so the expected alert text is whatever
		// the app's resources hold.
		return current().getString(id);
	}

	private static void offHirePrompt(String serial, String name) throws Exception
	{
		drawer();
		click("Create Off Hire");
		// The prompt's first field takes a stock or serial number, and its second a partial stock
		// name. Either one may be left empty.
		type("txtPromptTxt2_Text1", serial);
		type("txtPromptTxt2_Text2", name);
		click("OK");
		settle(1);
	}

	@Test
	public void offHireByAPartNameOpensTheNewOffHireJob() throws Exception
	{
		logIn("JSMITH");
		offHirePrompt("", "generator");
		assertNotNull(find("Diesel generator 60kVA, trailer mounted"));
		click("Generator 20kVA");
		click("OK");
		// Choosing a stock item from the name search puts its code in the serial field, and OK
		// searches again by that code.
		assertEquals("GEN20", text("txtPromptTxt2_Text1"));
		click("OK");
		settle(1);
		assertEquals("Do you want to off hire the contract for \nAcme Build Ltd, Riverside Plaza", alert());
		click("Yes");
		settle(2);
		// Status 5: every line of the contract, without asking.
		SxJob job = opened();
		assertEquals(Sx.JobType.OFF_HIRE_COLLECTION, job.getTaskType());
		// The new job's id is the key for the server's copy, whose prop1Value holds the contract
		// number.
		assertEquals("HC7001", server.job(job.getSyrinxMbwId()).get("prop1Value").getAsString());
		assertEquals(2, job.getItems().size());
	}

	@Test
	public void aScannedCodeNoJobKnowsOffHiresItsContract() throws Exception
	{
		logIn("JSMITH");
		((SxNfcListener) Session.currentFragment).NfcTagScanned("04A1B2C3E7");
		assertTrue(alert().startsWith("No associated job was found"));
		click("Create Off Hire");
		settle(1);
		assertEquals("Do you want to off hire the contract for \nNorthgate Homes, Plot 4 Moor Lane", alert());
		click("No");

		((SxScanListener) Session.currentFragment).BarcodeScanned("5012345000074");
		click("Create Off Hire");
		settle(1);
		assertEquals("Do you want to off hire the contract for \nNorthgate Homes, Plot 4 Moor Lane", alert());
		click("Yes");
		settle(2);
		assertEquals("HC7002", server.job(opened().getSyrinxMbwId()).get("prop1Value").getAsString());
	}

	@Test
	public void aVehicleDefectOpensAndAnEmptyRegIsRefused() throws Exception
	{
		logIn("JSMITH");
		drawer();
		click("Create Vehicle Defect");
		// OK with an empty registration is refused, and no job is created.
		click("OK");
		assertEquals("You must enter a registration number to create a Vehicle Defect.", alert());
		click("OK");

		drawer();
		click("Create Vehicle Defect");
		type("txtPromptTxt_Text", "YX19 HGV");
		click("OK");
		settle(2);
		SxJob job = opened();
		assertEquals(Sx.JobType.VEH_DEFECT, job.getTaskType());
		assertEquals("YX19 HGV", job.getVehicleRegNo());
		// The server records the logged-in user on the new defect.
		assertEquals("JSMITH", server.job(job.getSyrinxMbwId()).get("UserName").getAsString());
	}

	@Test
	public void completedVehicleChecksListAndOpenViewOnly() throws Exception
	{
		// The check's photo is one the server holds but has no file for yet.
		reseed("{\"mbwId\": 1005, \"mbfID\": 5003, ", "{\"mbwId\": 1005, \"mode\": \"A\", ");
		logIn("JSMITH");
		drawer();
		click("Completed Veh. Checks");
		settle(1);
		assertTrue(Session.currentFragment instanceof CompletedJobsFragment);
		// The action bar title changes to the list's name while the completed list shows.
		assertEquals("Completed Veh. Checks", ((MainActivity) current()).getSupportActionBar().getTitle());
		ListView list = (ListView) current().findViewById(R.id.lst_SxList_FillScreen);
		assertEquals(1, list.getCount());
		// Completed checks show "Done" in place of a date, and the vehicle registration in the
		// site column.
		assertEquals("Done", text("lblJobList_JobDate"));
		assertEquals("AB12 CDE", text("lblJobList_Site"));
		assertNotNull(find("imgJobList_UnsynchedPhotos"));

		click("Daily walk-round check");
		settle(1);
		assertEquals(1005, opened().getSyrinxMbwId());
		// A completed check opens view-only, with no Start Job button and the scan menu item
		// hidden. scanItem is private, so it is read through reflection.
		assertNull(find("Start Job"));
		Field scan = MainActivity.class.getDeclaredField("scanItem");
		scan.setAccessible(true);
		assertFalse(((MenuItem) scan.get(current())).isVisible());
		// Tabs are clicked directly by title here, unlike the step-by-step tab() in the completion
		// tests.
		click("Checklist");
		assertNotNull(find("Nearside indicator lens cracked"));

		click("Notes");
		click("Photos");
		assertNotNull(find("indicator_lens.png"));
		click("Notes");
		click("Checklist");
		click("Job Summary");
		draw();
		// After the summary tab and a draw(), the completed list shows again under its own title.
		assertTrue(Session.currentFragment instanceof CompletedJobsFragment);
		assertEquals("Completed Veh. Checks", ((MainActivity) current()).getSupportActionBar().getTitle());

		// Back to the check from the list opened over it: the job list, which holds no such job, shows.
		click("Daily walk-round check");
		drawer();
		click("Completed Veh. Checks");
		settle(1);
		back();
		assertTrue(Session.currentFragment instanceof JobListFragment);
	}

	@Test
	public void aCompletedCheckWithAnOddDateIsListedAndARefreshKeepsIt() throws Exception
	{
		// The check's date is reseeded into an odd form, and the list still shows the check as
		// "Done".
		reseed("\"reqDate\": \"20261512 07:00:00\"", "\"reqDate\": \"2026-12-15 07:00:00\"");
		logIn("JSMITH");
		drawer();
		click("Completed Veh. Checks");
		settle(1);
		assertEquals("Done", text("lblJobList_JobDate"));
		// A synch that lands meanwhile refreshes the lists.
		LocalBroadcastManager.getInstance(current()).sendBroadcastSync(new Intent(Session.JobListRefresh));
		assertEquals(1, ((ListView) current().findViewById(R.id.lst_SxList_FillScreen)).getCount());
	}

	@Test
	public void aboutShowsTheDatabaseTheAddressAndTheShownSystemOptions() throws Exception
	{
		logIn("JSMITH");
		drawer();
		click("About");
		assertNotNull(((ImageView) find("imgAbout_SyrinxLogo")).getDrawable());
		assertEquals("PlantHireLive", text("lblAbout_ConnectedToValue"));
		// The shown service address includes the server's port, which the system picks at each
		// start.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/SyrinxAndroidService/", text("lblAbout_WebServiceValue"));
		assertEquals("System Options", shadowOf(shadowOf((TabHost) find("TabHost01")).getSpecByTag("tab2")).getIndicatorLabel());
		// The six options are read from the list in the dialog on top, and back closes that
		// dialog.
		assertEquals(6, ((ListView) top().findViewById(R.id.lstAbout_SystemOptions)).getCount());
		back();
		assertFalse(SxDialog.hasActiveDialog());
	}

	@Test
	public void offHireStatusFourAsksWhetherToTakeAllItems() throws Exception
	{
		logIn("JSMITH");
		offHirePrompt("MIX110", "");
		// x3 shows the quantity held on a contract. Choosing that contract asks whether to take
		// all items: No gives a job with one item, Yes gives two.
		assertNotNull(find("x3"));
		click("Northgate Homes");
		click("OK");
		assertEquals(string(R.string.Alert_Offhire_AskPartial), alert());
		click("No");
		settle(2);
		assertEquals(1, opened().getItems().size());

		offHirePrompt("MIX110", "");
		assertEquals("Do you want to off hire the contract for \nAcme Build Ltd, Riverside Plaza", alert());
		click("Yes");
		assertEquals(string(R.string.Alert_Offhire_AskPartial), alert());
		click("Yes");
		settle(2);
		assertEquals(2, opened().getItems().size());
	}

	@Test
	public void offHireAlertsForNothingEnteredNothingFoundNothingChosenAndNoNetwork() throws Exception
	{
		logIn("JSMITH");
		offHirePrompt("", "");
		assertEquals("Please enter a stock/serial number or partial stock name to search on.", alert());
		click("OK");
		offHirePrompt("XX-0000", "");
		assertEquals(string(R.string.Alert_Offhire_NoContracts), alert());
		click("OK");
		offHirePrompt("", "crane");
		assertEquals(string(R.string.Alert_Offhire_NoStockItems), alert());
		click("OK");
		offHirePrompt("MIX110", "");
		click("OK");
		// OK without choosing a contract is refused. Cancel then closes the list.
		assertEquals(string(R.string.Alert_Offhire_NoContractSelected), alert());
		click("OK");
		click("Cancel");

		network(false);
		for (String row : new String[] {"Create Off Hire", "Create Vehicle Defect", "Completed Veh. Checks"})
		{
			drawer();
			click(row);
			// The row's title is the assertion message, so a failure names the row that did not
			// report the lost connection.
			assertEquals(row, string(R.string.lib_Alert_NoConnection), alert());
			click("OK");
		}
	}

	@Test
	public void drawerRowsOpenTheirScreensBeforeAndFrom4370() throws Exception
	{
		logIn("JSMITH");
		laterRowsOpenTheirScreens(9);
		reseed("4.3.7.0", "4.3.6.3");
		logIn("JSMITH");
		laterRowsOpenTheirScreens(8);
		// The About screen is left open by the helper, and its dialog is closed before logging
		// out.
		click("OK");
		drawer();
		click("Logout");
		assertTrue(current() instanceof LoginActivity);
	}

	/** The drawer has that many rows, "Completed Veh. Checks" among them only with 9, and the rows after it open their screens. */
	private void laterRowsOpenTheirScreens(int rows) throws Exception
	{
		// Counts the drawer's rows before opening it, then opens Unsynched Photos, Print Settings
		// and About in turn. The drawer is reopened before each one, because picking a row closes
		// it.
		assertEquals(rows, ((ListView) current().findViewById(R.id.left_drawer)).getCount());
		drawer();
		assertEquals(rows == 9, find("Completed Veh. Checks") != null);
		click("Unsynched Photos");
		assertTrue(Session.currentFragment instanceof SxUnsynchedPhotosFragment);
		drawer();
		click("Print Settings");
		assertTrue(Session.currentFragment instanceof SxPrintSettingsFragment);
		drawer();
		click("About");
		assertNotNull(find("lblAbout_ConnectedToValue"));
	}

	@Test
	public void aNewJobOpensOnceByItsOwnIdFromAnyScreen() throws Exception
	{
		logIn("JSMITH");
		drawer();
		click("Completed Veh. Checks");
		settle(1);
		click("Daily walk-round check");
		drawer();
		click("Create Vehicle Defect");
		type("txtPromptTxt_Text", "AB12 CDE");
		click("OK");
		settle(2);
		SxJob job = opened();
		assertEquals(Sx.JobType.VEH_DEFECT, job.getTaskType());
		// A new defect has its own job id, different from its document id, and it opens even while
		// a completed check is showing.
		assertNotEquals(job.getSyrinxMbwId(), job.getDocId());

		back();
		assertTrue(Session.currentFragment instanceof JobListFragment);
		// A synch from the job list keeps the job list showing.
		click("menu_Synch");
		settle(2);
		assertTrue(Session.currentFragment instanceof JobListFragment);
	}
}
