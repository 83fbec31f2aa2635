/*
 * Drives the job detail screen through StartApp's shared click, type and find helpers, then checks
 * the UI (tabs, toasts, alerts) and the fields the server recorded for each job id, such as ackDT,
 * startDT, enrouteDT and startLat. Each test reseeds or logs in, opens a job by its list label,
 * presses buttons and reads server.job(id) afterwards. The @Before hook runs ahead of every test:
 * it points the navigation client at a port nothing listens on and switches location on. As a
 * result, map taps fall through to an outside VIEW intent, which tapped() reads back from
 * StartApp.outside.
 */
package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.find;
import static com.elsalix.main.StartApp.location;
import static com.elsalix.main.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.galvemex.dataobjects.SxJob;
import com.obsatro.navapp.internals.ClientInvocationHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The job summary: acknowledge, start and reset, en route, the vehicle-check prompts and gates, map, documents and phone. */
public class SummaryJobsTest extends AppTest
{
	/**
	 * The port comes from a socket that the try block closes again, so it was free a moment ago
	 * and is no longer listened on.
	 */
	@Before
	public void noNavigationAppAndLocationOn() throws Exception
	{
		// Nothing listens where the navigation app is looked for, so the map button opens the maps app.
		try (ServerSocket s = new ServerSocket(0))
		{
			System.setProperty(ClientInvocationHandler.PORT_PROPERTY, String.valueOf(s.getLocalPort()));
		}
		// Location starts on in every test; the test about a missing position turns it off itself
		// with location(false).
		location(true);
	}

	/**
	 * Scans the session's current job list in order for the given id. It returns null when no job
	 * carries that id, so callers chaining setters on the result need the id to exist in the seed.
	 */
	private static SxJob job(int mbwId)
	{
		for (SxJob j : Session.getJobLists())
			if (j.getSyrinxMbwId() == mbwId)
				return j;
		return null;
	}

	/**
	 * Reads every page title from the pager of the current activity, so tests can compare the
	 * visible tabs as one list: two before a start, six after it.
	 */
	private static List<String> tabs()
	{
		ViewPager pager = (ViewPager) current().findViewById(R.id.pager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		return titles;
	}

	/**
	 * Clears StartApp.outside first so that an intent left by an earlier tap can't be mistaken for
	 * this one. Returns the outgoing intent's action and data joined by a space, for example a
	 * DIAL action followed by its tel: URI, or null when nothing left the app.
	 */
	private static String tapped(String label) throws Exception
	{
		StartApp.outside = null;
		click(label);
		return StartApp.outside == null ? null : StartApp.outside.getAction() + " " + StartApp.outside.getData();
	}

	@Test
	public void openingAJobAcknowledgesItOnceWhenNotifyIsOn() throws Exception
	{
		// Swapping the notify setting's value from 1 to 0 means that opening the job leaves ackDT
		// unset on the server.
		reseed("\"Notify Open/Start\", \"value\": \"1\"", "\"Notify Open/Start\", \"value\": \"0\"");
		logIn("PJONES");
		click("Deliver breakers to plot 4");
		assertFalse(server.job(2001).has("ackDT"));

		reseed("", ""); // the seed as it is
		logIn("PJONES");
		click("Deliver breakers to plot 4");
		// With notify on, opening the job writes ackDT, and the server's value equals the session
		// job's acknowledge time.
		String ack = server.job(2001).get("ackDT").getAsString();
		assertEquals(Session.getCurrentJob().getAckDateTime(), ack);
		back();
		// Giving the server a marker value before the job is reopened shows that the
		// acknowledgement is sent once: the second open leaves "seen" as it is.
		server.job(2001).addProperty("ackDT", "seen");
		click("Deliver breakers to plot 4");
		assertEquals("seen", server.job(2001).get("ackDT").getAsString());
	}

	@Test
	public void startJobShowsTheWorkTabsAndPressingAgainResetsIt() throws Exception
	{
		// The vehicle check of the delivery's vehicle is moved to another vehicle, so the delivery may start.
		reseed("\"vehicleSkiId\": 301, \"lastMeterReading\"", "\"vehicleSkiId\": 399, \"lastMeterReading\"");
		logIn("JSMITH");
		click("Deliver generator, mixer and lighting tower");
		// Before the start, only the summary and item list tabs exist.
		assertEquals(Arrays.asList("Job Summary", "Item List"), tabs());
		click("btnJobDetail_StartJob");
		assertEquals("Job Started", ShadowToast.getTextOfLatestToast());
		// Starting adds four work tabs and moves the pager to index 1, which is the item list.
		assertEquals(Arrays.asList("Job Summary", "Item List", "Notes", "Photos", "Checklist", "Signature"), tabs());
		assertEquals(1, ((ViewPager) current().findViewById(R.id.pager)).getCurrentItem());
		assertTrue(server.job(1002).has("startDT"));

		// Pressing start on a started job asks whether to reset it; answering Yes removes startDT
		// on the server and brings the tabs back to two.
		click("Job Summary");
		click("btnJobDetail_StartJob");
		assertEquals(current().getString(R.string.lib_Alert_ResetJob), alert());
		click("Yes");
		assertEquals("Job Reset", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Job Summary", "Item List"), tabs());
		assertFalse(server.job(1002).has("startDT"));
	}

	@Test
	public void startingAsksForLocationFirstWhenItIsOffAndNoStartsWithoutAPosition() throws Exception
	{
		// The simulated fix at 53.8, -1.5 is what the start records as startLat and startLong,
		// compared as strings.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.8);
		here.setLongitude(-1.5);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		logIn("PJONES");
		click("Deliver breakers to plot 4");
		click("btnJobDetail_StartJob");
		assertEquals("53.8", server.job(2001).get("startLat").getAsString());
		assertEquals("-1.5", server.job(2001).get("startLong").getAsString());
		// Resets the job so it can be started again, this time without a position.
		click("Job Summary");
		click("btnJobDetail_StartJob");
		click("Yes");

		// With location off, start first asks to open the location settings and writes nothing to
		// the server until that is answered.
		location(false);
		click("btnJobDetail_StartJob");
		assertEquals(current().getString(R.string.lib_Alert_GPS_SettingsMsg), alert());
		assertFalse(server.job(2001).has("startDT"));
		// Answering No still starts the job, with an empty startLat because no position was taken.
		click("No");
		assertEquals("Job Started", ShadowToast.getTextOfLatestToast());
		assertEquals("", server.job(2001).get("startLat").getAsString());
		assertTrue(Session.getCurrentJob().isStarted());
	}

	@Test
	public void enRouteSetsAndResets() throws Exception
	{
		logIn("PJONES");
		click("Deliver breakers to plot 4");
		// En Route records enrouteDT; its button then reads Reset En Route, which asks for
		// confirmation before clearing it.
		click("En Route");
		assertTrue(server.job(2001).has("enrouteDT"));
		click("Reset En Route");
		assertEquals(current().getString(R.string.lib_Alert_ResetEnRoute), alert());
		click("Yes");
		assertFalse(server.job(2001).has("enrouteDT"));
	}

	@Test
	public void aVehicleCheckStartsOnlyWithTheRightRegAndAnOdometerNotBelowTheLast() throws Exception
	{
		logIn("JSMITH");
		click("Daily walk-round check");
		// Both a near-miss reg and a regex-like string are refused, so the reg is not matched as a
		// pattern. Each refusal closes the prompt, so start must be pressed again.
		for (String wrong : new String[] {"AB12 CDF", "AB12.*"})
		{
			click("btnJobDetail_StartJob");
			type("txtPromptTxt_Text", wrong);
			click("OK");
			assertEquals("The registration number entered does not match the registration for the vehicle to be checked.", alert());
			click("OK");
		}
		click("btnJobDetail_StartJob");
		// A leading space, lower case and no inner space are all accepted, so the comparison
		// ignores case and spaces; the odometer prompt follows.
		type("txtPromptTxt_Text", " ab12cde");
		click("OK");
		assertTrue(find("Odometer Reading:") != null);
		// 84214 is refused as lower than the last reading, while 84215 is accepted further down,
		// so a reading equal to the last one passes.
		type("txtPromptTxt_Text", "84214");
		click("OK");
		assertEquals("This odometer reading is lower than the last meter reading taken in this vehicle", alert());
		click("OK");

		// The reg is not asked again.
		click("btnJobDetail_StartJob");
		// A decimal is refused with its own alert, and the job stays unstarted.
		type("txtPromptTxt_Text", "84215.5");
		click("OK");
		assertEquals("The odometer must be a valid number value", alert());
		click("OK");
		click("btnJobDetail_StartJob");
		// 99999999999 is beyond the int range that the Integer meter reading can hold, so it gets
		// a separate alert.
		type("txtPromptTxt_Text", "99999999999");
		click("OK");
		assertEquals("This value cannot be saved against the odometer", alert());
		click("OK");
		assertFalse(server.job(1001).has("startDT"));
		click("btnJobDetail_StartJob");
		type("txtPromptTxt_Text", "84215");
		click("OK");
		assertEquals("Job Started", ShadowToast.getTextOfLatestToast());
		assertTrue(server.job(1001).has("startDT"));
		// The accepted reading is kept on the session job as an Integer.
		assertEquals(Integer.valueOf(84215), Session.getCurrentJob().getMeterReading());
	}

	@Test
	public void otherJobsOfTheVehicleWaitForItsCheckToBeCompletedAndPassed() throws Exception
	{
		logIn("JSMITH");
		// The delivery uses vehicle 301, whose check job 1001 is still open, so both start and en
		// route are blocked with their own alerts.
		click("Deliver generator, mixer and lighting tower");
		click("btnJobDetail_StartJob");
		assertEquals("You must complete the vehicle check prior to starting jobs", alert());
		click("OK");
		click("En Route");
		assertEquals("You must complete the vehicle check prior to setting en-route status", alert());
		click("OK");
		assertFalse(server.job(1002).has("enrouteDT"));
		// True only while an incomplete check exists for that vehicle id; id 0 matches none.
		assertTrue(Session.doesVosaJobExistForVehicle(301));
		assertFalse(Session.doesVosaJobExistForVehicle(0));

		// The check is completed with a failing status, then with a passing one.
		job(1001).setIsJobComplete(true);
		// Once the check is complete it no longer counts as pending, but with status 102 the start
		// alert changes to require a passed check; status 101 lets the delivery start.
		job(1001).setJobStatus(102);
		assertFalse(Session.doesVosaJobExistForVehicle(301));
		click("btnJobDetail_StartJob");
		assertEquals("You must have a passed vehicle check prior to starting jobs", alert());
		click("OK");
		job(1001).setJobStatus(101);
		click("btnJobDetail_StartJob");
		assertEquals("Job Started", ShadowToast.getTextOfLatestToast());
		assertTrue(server.job(1002).has("startDT"));

		// An answer that is an error fails the check too; a vehicle without a check passes.
		job(1001).setJobStatus(0);
		// With status 0, the answer chosen on the second question decides: answer 2 fails
		// isVehicleCheckPassed and answer 1 passes it.
		job(1001).getChecklistQuestions().get(1).setSelectedAnswerId(2);
		assertFalse(Session.isVehicleCheckPassed(301));
		job(1001).getChecklistQuestions().get(1).setSelectedAnswerId(1);
		assertTrue(Session.isVehicleCheckPassed(301));
		// Vehicle 302 has no check job and counts as passed.
		assertTrue(Session.isVehicleCheckPassed(302));
	}

	@Test
	public void aWebAddressInTheNotesIsALink() throws Exception
	{
		// Appending a web address to the notes in the seed makes the notes label carry exactly one
		// URLSpan with that address.
		reseed("30 mins before arrival", "30 mins before arrival, site rules at https://acme.example/rules");
		logIn("JSMITH");
		click("Deliver generator, mixer and lighting tower");
		URLSpan[] links = ((TextView) find("lblJobDetail_Notes")).getUrls();
		assertEquals(1, links.length);
		assertEquals("https://acme.example/rules", links[0].getURL());
	}

	@Test
	public void mapDocumentAndPhoneButtonsOpenTheirApps() throws Exception
	{
		// The collection has an address and a short postcode instead of its full one.
		reseed("\"adrPostCode\": \"BD7 1DP\"", "\"adrL1\": \"City Park\", \"adrL2\": \"Richmond Road\", \"adrTown\": \"Bradford\", \"adrCounty\": \"West Yorkshire\", \"adrPostCode\": \"BD7\"");
		logIn("JSMITH");
		click("Deliver generator, mixer and lighting tower");
		// The map query is the job's coordinates, joined by an encoded comma and space and opened
		// in the maps package. The document button opens the job's document URL, and tapping the
		// phone number dials it.
		assertEquals("android.intent.action.VIEW http://maps.google.com/maps?q=53.7940%2C%20-1.5410", tapped("imgJobDetail_MapButton"));
		assertEquals("com.google.android.apps.maps", StartApp.outside.getComponent().getPackageName());
		assertEquals("android.intent.action.VIEW https://docs.example/DN20411.pdf", tapped("imgJobDetail_DocButton"));
		assertEquals("android.intent.action.DIAL tel:07700 900123", tapped("07700 900123"));
		back();

		// Opening the service job shows its note in an alert; its map query uses the postcode
		// alone, and it has no document button.
		click("250 hour service on site");
		click("OK");
		assertEquals("android.intent.action.VIEW http://maps.google.com/maps?q=HX1%201XY", tapped("imgJobDetail_MapButton"));
		assertNull(find("imgJobDetail_DocButton"));
		back();

		click("Collect mixers and breaker");
		// With a short postcode, the query joins the address lines with commas and adds the
		// postcode after a comma and a space.
		assertEquals("android.intent.action.VIEW http://maps.google.com/maps?q=City%20Park%2CRichmond%20Road%2CBradford%2CWest%20Yorkshire%2C%20BD7", tapped("imgJobDetail_MapButton"));
		// With no SIM, tapping the phone number sends no intent, so tapped() returns null.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertNull(tapped("01274 496000"));
	}
}
