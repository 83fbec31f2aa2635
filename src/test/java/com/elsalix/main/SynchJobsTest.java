/*
 * Tests the job list and synchronise flow. Logging in fills the list from the server, while a
 * failed synch or an expired session raises alerts. synched() sends SynchroniseComplete broadcasts
 * carrying hand-built replies, so that merge rules can be checked without the network. Broadcasts
 * go through sendBroadcastSync, which means the receiver has run before the next assertion reads
 * Session. post() calls the server's API directly to change server data between synchs, and
 * several tests rely on the seed order of the user's job list.
 */
package com.elsalix.main;

import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.galvemex.SxPref;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxReturnSynchDAWorkItemsModel;
import com.galvemex.interfaces.SxNfcListener;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Synchronise and the job list, against the web-service stand-in. */
public class SynchJobsTest extends AppTest
{
	/**
	 * Counts the rows in the list adapter of the current activity, not the rows drawn on screen.
	 */
	private static int listed()
	{
		return ((ListView) current().findViewById(R.id.lst_SxList_FillScreen)).getAdapter().getCount();
	}

	@Test
	public void afterLoginTheJobListFillsAndAUserWithoutJobsIsTold() throws Exception
	{
		logIn("JSMITH");
		// This user's seed gives four jobs.
		assertEquals(4, listed());
		assertEquals("Synchronise Complete", ShadowToast.getTextOfLatestToast());
		// Each row's description keeps its own job type's colour (a vehicle check, then a delivery).
		ListView list = (ListView) current().findViewById(R.id.lst_SxList_FillScreen);
		assertNotEquals(rowColour(list, 0), rowColour(list, 1));
		// A reply without a job list is told as no jobs.
		synched(new SxReturnSynchDAWorkItemsModel());
		assertEquals(current().getString(R.string.lib_Alert_NoJobsFound), ShadowToast.getTextOfLatestToast());

		// A user with no jobs gets an empty list and the same no-jobs toast.
		logIn("TRAINEE");
		assertEquals(0, listed());
		assertEquals(current().getString(R.string.lib_Alert_NoJobsFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedSynchShowsTheErrorIconAndNoSessionHasTimedOut() throws Exception
	{
		logIn("JSMITH");
		// Stopping the server makes the next synch fail; settle lets the background work finish
		// before the synching and failed flags are read.
		server.stop();
		click("menu_Synch");
		settle(2);
		assertFalse(((MainActivity) current()).getIsSynching());
		assertTrue(Session.getLastSynchStatusFailed());
		assertEquals(current().getString(R.string.lib_Alert_ConnectionError), alert());

		click("OK");
		// With the stored session id cleared, the next synch alerts that the session has timed
		// out.
		SxPref.setStringPref("SessionId", "");
		click("menu_Synch");
		assertTrue(alert().contains("timed out"));
	}

	@Test
	public void aStartedJobReachesTheServerAndTheListIsTheServers() throws Exception
	{
		logIn("PJONES");
		click("Deliver breakers to plot 4");
		// Checked after a manual synch: the server holds startDT, and the local list is the
		// server's two jobs, the first with an empty mode.
		click("Start Job");
		settle(1);
		StartApp.back();
		click("menu_Synch");
		settle(2);
		assertNotNull(server.job(2001).get("startDT"));
		assertEquals(2, Session.getJobLists().size());
		assertEquals("", Session.getJobLists().get(0).getMode());
	}

	@Test
	public void anAutoSynchWhileAwayFindsANewJobAndComingBackCancelsIt() throws Exception
	{
		logIn("JSMITH");
		// Adding a defect on the server for the vehicle gives the next synch one new job to
		// report.
		post("CreateVehicleDefect", "{\"SessionId\":\"" + SxPref.getStringPref("SessionId") + "\",\"RegNo\":\"AB12 CDE\"}");
		// Pausing the top activity schedules a repeating alarm every 5 * 60000 ms, which is five
		// minutes. Firing the alarm runs a background synch that posts a notification with the
		// new-job count.
		StartApp.stack.peek().pause();
		AlarmManager alarms = (AlarmManager) current().getSystemService(Context.ALARM_SERVICE);
		assertEquals(5 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		settle(2);
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("1 new job(s) found.", shadowOf(n).getContentText());

		// Resuming the activity cancels that alarm.
		StartApp.stack.peek().resume();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void tappingAJobOpensItsSummaryButNotDuringASynchNorWhenCompleted() throws Exception
	{
		logIn("JSMITH");
		// Opening this job shows its note as an alert over the job fragment and makes job 1004 the
		// current job.
		click("250 hour service on site");
		assertEquals("Bring a spare fuel filter", alert());
		assertTrue(Session.currentFragment instanceof Job_TabFragment);
		assertEquals(1004, Session.getCurrentJob().getSyrinxMbwId());
		click("OK");
		StartApp.back();

		((MainActivity) current()).setIsSynching(true);
		click("250 hour service on site");
		assertTrue(alert().startsWith("Please wait until synchronisation has completed"));
		click("OK");
		((MainActivity) current()).setIsSynching(false);

		// Index 3 is the service job; once it is complete, tapping it raises an alert and the list
		// fragment stays in place.
		Session.getJobLists().get(3).setIsJobComplete(true);
		click("250 hour service on site");
		assertEquals(current().getString(R.string.lib_Alert_CompletedJob_Error), alert());
		assertTrue(Session.currentFragment instanceof JobListFragment);
	}

	@Test
	public void theSynchKeepsListsItIsNotSentAndLocallyCompletedJobsWithUnsynchedPhotos() throws Exception
	{
		logIn("JSMITH");
		SxJob done = Session.getJobLists().get(1), done2 = Session.getJobLists().get(2);
		// The reply carries jobs but no process item list, so the downloaded items must keep their
		// count rather than be emptied.
		int items = Session.getDownloadedItems().size();
		SxReturnSynchDAWorkItemsModel reply = new SxReturnSynchDAWorkItemsModel();
		reply.Jobs = new ArrayList<>(Session.getJobLists());
		synched(reply);
		assertEquals(items, Session.getDownloadedItems().size());

		String photos = "";
		for (SxJob j : new SxJob[] {done, done2})
		{
			// Marking two jobs complete with mode M makes createJsonFile write just those two jobs
			// with all their items, and one image per job is saved to the photo file.
			j.setIsJobComplete(true);
			j.setMode("M");
			photos += "," + new Gson().toJson(new SxImage(j.getSyrinxMbwId(), "/photo.jpg"));
		}
		Session.createJsonFile(null);
		SxReturnSynchDAWorkItemsModel written = new Gson().fromJson(Session.mJsonData.getJsonData(), SxReturnSynchDAWorkItemsModel.class);
		assertEquals(2, written.Jobs.size());
		assertEquals(done.getItems().size() + done2.getItems().size(), written.ProcessItems.size());
		Session.mJsonPhoto.saveJsonDataToFile("{\"ImageList\":[" + photos.substring(1) + "]}");

		// The reply has no contacts list; each locally completed job keeps its own saved items.
		reply = new Gson().fromJson(new Gson().toJson(written), SxReturnSynchDAWorkItemsModel.class);
		for (SxJob j : reply.Jobs)
			j.setIsJobComplete(false);
		synched(reply);
		// The list becomes those two jobs. Each stays complete because it was completed locally,
		// and each keeps exactly its own items; the saved photos are merged into the downloaded
		// images.
		assertEquals(2, Session.getJobLists().size());
		for (SxJob j : Session.getJobLists())
		{
			assertTrue(j.getIsJobComplete());
			int kept = 0;
			for (SxProcessItem item : Session.getDownloadedItems())
				kept += item.getWorkItemId() == j.getSyrinxMbwId() ? 1 : 0;
			assertEquals(j.getItems().size(), kept);
		}
		assertEquals("/photo.jpg", Session.getDownloadedImages().get(Session.getDownloadedImages().size() - 1).getDetails());
	}

	@Test
	public void beforeAJobListHasLandedARefreshToADocumentAndAScanAreAnswered() throws Exception
	{
		logIn("JSMITH");
		// As between a log-in and its synch's reply: the session holds no job list yet.
		Session.setJobLists(null);
		LocalBroadcastManager.getInstance(current()).sendBroadcastSync(new Intent(Session.JobListRefresh).putExtra("GoToDoc", 20411));
		assertEquals("Error - could not open job.", alert());
		click("OK");
		((SxNfcListener) Session.currentFragment).NfcTagScanned("04A1B2C3D5");
		assertTrue(alert().startsWith("No associated job was found"));
	}

	private static int rowColour(ListView list, int row)
	{
		// Reads the fill colour of a row's description background. The row must already be laid
		// out, because getChildAt only returns rows that are drawn.
		return ((GradientDrawable) list.getChildAt(row).findViewById(R.id.lblJobList_JobDescription).getBackground()).getColor().getDefaultColor();
	}

	private static void synched(SxReturnSynchDAWorkItemsModel reply)
	{
		// Sent synchronously, so the receiver has updated Session by the time this returns.
		LocalBroadcastManager.getInstance(current()).sendBroadcastSync(new Intent(Session.SynchroniseComplete).putExtra("ReturnModel", reply));
	}

	private void post(String method, String json) throws Exception
	{
		// Posts the JSON to the running server's API path for the given method, and fails the test
		// on any reply other than 200.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/x/api/syrinx/" + method).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(json.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}
}
