package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.drawer;
import static com.elsalix.main.StartApp.settle;
import static com.elsalix.main.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvemex.SxPref;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxReturnModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import standin.WebService;

/** Log in, change server and log out, against the web-service stand-in. */
public class ServerJobsTest extends AppTest
{
	@Test
	public void changeServerThenLogInReachesTheMainScreen() throws Exception
	{
		startAndChangeServer();
		assertTrue(current() instanceof LoginActivity);
		assertEquals("Connection successful", ShadowToast.getTextOfLatestToast());
		assertEquals("http://127.0.0.1:" + server.getPort() + "/SyrinxAndroidService/", SxPref.getStringPref("Url"));

		type("txtLogin_UserName", "JSMITH");
		click("btnLogin_Enter");
		// Waits two seconds, then up to thirty more until the background pool is idle, so the
		// log-in reply has been handled.
		settle(2);
		assertTrue(current() instanceof MainActivity);
		assertEquals("JSMITH", server.sessionUser(SxPref.getStringPref("SessionId")));
	}

	@Test
	public void loginAlertsForMissingAddressEmptyNameAndUnknownUser() throws Exception
	{
		StartApp.launch();
		type("txtLogin_UserName", "JSMITH");
		click("btnLogin_Enter");
		// No server address is saved yet, so the app refuses locally and the click's own
		// half-second settle is enough.
		assertEquals(current().getString(R.string.lib_Login_Alert_MissingURL), alert());

		startAndChangeServer();
		// A name of one space counts as empty.
		type("txtLogin_UserName", " ");
		click("btnLogin_Enter");
		assertEquals(current().getString(R.string.lib_Login_Alert_MissingFields), alert());
		// The alert must go first: find searches the newest showing dialog, so with it open the
		// name field would not be found.
		click("OK");

		type("txtLogin_UserName", "NOBODY");
		click("btnLogin_Enter");
		settle(1);
		// An unknown user gets an alert that names them, and the screen stays on log-in.
		assertTrue(alert().contains("NOBODY"));
		assertTrue(current() instanceof LoginActivity);
	}

	@Test
	public void logoutFromTheDrawerAndByBackEndTheSession() throws Exception
	{
		logIn("JSMITH");
		String session = SxPref.getStringPref("SessionId");
		drawer();
		click("Logout");
		assertTrue(current() instanceof LoginActivity);
		assertEquals("", SxPref.getStringPref("SessionId"));
		assertNull(server.sessionUser(session));

		type("txtLogin_UserName", "JSMITH");
		click("btnLogin_Enter");
		settle(2);
		// The new log-in made a new session, so it is read again.
		session = SxPref.getStringPref("SessionId");
		// With no dialog open, back calls onBackPressed on the main screen, which asks first;
		// answering yes ends the session as the drawer's logout does.
		back();
		click(current().getString(R.string.lib_Alert_Yes));
		assertTrue(current() instanceof LoginActivity);
		assertNull(server.sessionUser(session));
	}

	/** PJONES starts a job and logs out, leaving that change unsynched. */
	private void logOutWithAStartedJob() throws Exception
	{
		logIn("PJONES");
		// tap turns a tap on a row's text into the list's item click, unless the tapped view has
		// its own listener.
		click("Deliver breakers to plot 4");
		click("Start Job");
		settle(1);
		back();
		drawer();
		click("Logout");
	}

	@Test
	public void anotherUserWithUnsynchedChangesIsAskedFirst() throws Exception
	{
		logOutWithAStartedJob();
		type("txtLogin_UserName", "JSMITH");
		click("btnLogin_Enter");
		settle(1);
		assertTrue(alert().contains("unsynched changes for the user 'PJONES'"));
		click(current().getString(R.string.lib_Alert_Yes));
		settle(1);
		assertTrue(current() instanceof MainActivity);
		// Answering yes lets JSMITH in, with four job lists loaded.
		assertEquals(4, Session.getJobLists().size());
	}

	@Test
	public void clearCacheEmptiesTheUnsynchedChangesThoughNoPhotoWasCached() throws Exception
	{
		logOutWithAStartedJob();
		// The started job left session data behind, so clearing the cache has something to empty.
		assertFalse(Session.mJsonData.getJsonData().isEmpty());
		click("Change Server");
		click("Clear Cache");
		click(current().getString(R.string.lib_Alert_Yes));
		assertEquals("Cache Cleared", alert());
		assertEquals("", Session.mJsonData.getJsonData());
	}

	@Test
	public void addressesAreNormalisedAndAFailedCheckKeepsTheScreen() throws Exception
	{
		StartApp.launch();
		click("Change Server");
		type("txtChangeServer_ServerAddress", "https://127.0.0.1:1/svc");
		type("txtChangeServer_AltServerAddress", "127.0.0.1:2/other");
		click("btnChangeServer_Save");
		settle(1);
		// A given scheme is kept, a missing one becomes http, a given path is kept, and a trailing
		// slash is added.
		assertEquals("https://127.0.0.1:1/svc/", SxPref.getStringPref("Url"));
		assertEquals("http://127.0.0.1:2/other/", SxPref.getStringPref("Url2"));
		// Nothing answers on ports 1 and 2, so the check fails and the change-server screen stays,
		// with an alert.
		assertTrue(current() instanceof ChangeServerActivity);
		assertNotNull(alert());

		// A secure address with no path gets the service path too.
		click("OK");
		type("txtChangeServer_ServerAddress", "https://127.0.0.1:1");
		type("txtChangeServer_AltServerAddress", "https://127.0.0.1:2");
		click("btnChangeServer_Save");
		settle(1);
		assertEquals("https://127.0.0.1:1/SyrinxAndroidService/", SxPref.getStringPref("Url"));
		assertEquals("https://127.0.0.1:2/SyrinxAndroidService/", SxPref.getStringPref("Url2"));

		click("OK");
		type("txtChangeServer_ServerAddress", "");
		type("txtChangeServer_AltServerAddress", "");
		click("btnChangeServer_Save");
		assertEquals(current().getString(R.string.lib_ChangeServer_Alert_MissingURL), alert());
	}

	@Test
	public void aDeadFirstAddressFallsBackToTheSecondWhichStaysFirst() throws Exception
	{
		WebService first = WebService.start(0);
		first.stop();
		StartApp.launch();
		click("Change Server");
		type("txtChangeServer_ServerAddress", "127.0.0.1:" + first.getPort());
		type("txtChangeServer_AltServerAddress", "127.0.0.1:" + server.getPort());
		click("btnChangeServer_Save");
		settle(1);
		assertTrue(current() instanceof LoginActivity);
		// The address that answered is now stored as primary and the dead one as secondary.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/SyrinxAndroidService/", SxPref.getStringPref("PrimaryURL"));
		assertEquals("http://127.0.0.1:" + first.getPort() + "/SyrinxAndroidService/", SxPref.getStringPref("SecondaryURL"));

		// The first address answers again: the log-in still goes to the second, now first.
		first.restart();
		type("txtLogin_UserName", "JSMITH");
		click("btnLogin_Enter");
		settle(2);
		// Stopped before the assertion; the session being known to server shows the restarted
		// first address went unused.
		first.stop();
		assertEquals("JSMITH", server.sessionUser(SxPref.getStringPref("SessionId")));
	}

	@Test
	public void returnModelsAreCheckedForNullThenRteThenErrorMessage() throws Exception
	{
		StartApp.launch();
		SxReturnModel model = new SxReturnModel();
		// A model with neither RTE nor ErrorMessage set passes.
		assertTrue(SxSession.CheckWebServiceReturnModel(model));
		model.ErrorMessage = "error message";
		model.RTE = "run-time error";
		// With both set, RTE is the one shown.
		assertFalse(SxSession.CheckWebServiceReturnModel(model));
		assertEquals("run-time error", alert());
		model.RTE = null;
		assertFalse(SxSession.CheckWebServiceReturnModel(model));
		assertEquals("error message", alert());
		// A null model fails with the generic web-service alert.
		assertFalse(SxSession.CheckWebServiceReturnModel(null));
		assertEquals(current().getString(R.string.lib_Alert_GenericWebServiceError), alert());
	}

	@Test
	public void aLicenceNearExpiryWarnsAndAnExpiredOneIsRefused() throws Exception
	{
		// Ten days ahead the log-in warns and waits on the log-in screen until OK is pressed.
		reseed("2027-11-30", LocalDate.now().plusDays(10).toString());
		logIn("JSMITH");
		assertTrue(alert().startsWith("This licence will expire on "));
		assertTrue(current() instanceof LoginActivity);
		click("OK");
		settle(1);
		assertTrue(current() instanceof MainActivity);

		// A date already past refuses the log-in, and no session id is stored.
		reseed("2027-11-30", LocalDate.now().minusDays(1).toString());
		logIn("JSMITH");
		assertTrue(current() instanceof LoginActivity);
		assertNotNull(alert());
		assertEquals("", SxPref.getStringPref("SessionId"));
	}
}
