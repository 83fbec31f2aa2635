package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.drawer;
import static com.elsalix.main.StartApp.find;
import static com.elsalix.main.StartApp.network;
import static com.elsalix.main.StartApp.select;
import static com.elsalix.main.StartApp.settle;
import static com.elsalix.main.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxSqlRow;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A job's Notes tab, its Checklist tabs, and adding a custom checklist to it. */
public class ChecklistJobsTest extends AppTest
{
	/**
	 * Looked up anew on each call, because the current activity changes as the test navigates.
	 */
	private static ViewPager pager()
	{
		return (ViewPager) current().findViewById(R.id.pager);
	}

	/**
	 * Titles are in page order, so an index here matches pager().getCurrentItem().
	 */
	private static List<String> tabs()
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager().getAdapter().getCount(); i++)
			titles.add(pager().getAdapter().getPageTitle(i).toString());
		return titles;
	}

	/** Turns the job's pages, as a person taps the title beside, until TITLE shows. */
	private static void tab(String title) throws Exception
	{
		// The title must be one of the tabs. From page 0 to a title at index 2, the loop taps the
		// title at 1, then the one at 2.
		int to = tabs().indexOf(title);
		while (pager().getCurrentItem() != to)
			click(tabs().get(pager().getCurrentItem() + (to > pager().getCurrentItem() ? 1 : -1)));
	}

	private static List<Object> entries(String spinner)
	{
		List<Object> all = new ArrayList<>();
		Spinner s = (Spinner) find(spinner);
		for (int i = 0; i < s.getCount(); i++)
			all.add(s.getItemAtPosition(i));
		return all;
	}

	private static Object chosen(String spinner)
	{
		return ((Spinner) find(spinner)).getSelectedItem();
	}

	/**
	 * Gives null when the current job has no question with that id.
	 */
	private static SxChecklistQuestion question(int id)
	{
		for (SxChecklistQuestion q : Session.getCurrentJob().getChecklistQuestions())
			if (q.getQuestionId() == id)
				return q;
		return null;
	}

	@Test
	public void notesStatusAndTimesAreKeptAndSynched() throws Exception
	{
		logIn("JSMITH");
		click("250 hour service on site");
		click("OK");
		click("Start Job");
		settle(1);
		tab("Notes");
		// The spinner starts with a blank entry, followed by the statuses of the job's type.
		assertEquals(Arrays.asList(" ", "Serviced", "Parts required"), entries("cboNotes_Status"));
		type("txtNotes_Notes", "Fuel filter changed");
		select("cboNotes_Status", "Parts required");
		select("cboNotes_TravelTimeHrs", "1");
		select("cboNotes_TravelTimeMins", "15");
		select("cboNotes_HoursWorkedHrs", "2");
		select("cboNotes_HoursWorkedMins", "30");

		// Leaving and reopening the job shows the values were stored in the job and not only in
		// the views.
		back();
		click("250 hour service on site");
		click("OK");
		tab("Notes");
		assertEquals("Fuel filter changed", ((TextView) find("txtNotes_Notes")).getText().toString());
		assertEquals("Parts required", chosen("cboNotes_Status"));
		assertEquals("15", chosen("cboNotes_TravelTimeMins"));
		assertEquals("2", chosen("cboNotes_HoursWorkedHrs"));

		back();
		click("menu_Synch");
		settle(2);
		// The server holds what the synch sent; the status goes as its id, 108 for "Parts
		// required" here, and the times go as text.
		JsonObject job = server.job(1004);
		assertEquals("Fuel filter changed", job.get("completeNotes").getAsString());
		assertEquals(108, job.get("jobStatus").getAsInt());
		assertEquals("1", job.get("timeTravelHrs").getAsString());
		assertEquals("15", job.get("timeTravelMins").getAsString());
		assertEquals("2", job.get("timeWorkedHrs").getAsString());
		assertEquals("30", job.get("timeWorkedMins").getAsString());
	}

	@Test
	public void checklistAnswersAreKeptAndUploaded() throws Exception
	{
		// JSMITH's delivery without its vehicle, so that it starts without the vehicle check.
		reseed("\"vehicleSkiId\": 301, \"chklistId\": 2", "\"vehicleSkiId\": 0, \"chklistId\": 2");
		logIn("JSMITH");
		// Other jobs show their checklist once started, a vehicle check before, to read.
		click("Deliver generator, mixer and lighting tower");
		// This job gets its Checklist tab only once it is started.
		assertFalse(tabs().contains("Checklist"));
		click("Start Job");
		settle(1);
		assertTrue(tabs().contains("Checklist"));
		back();
		click("Daily walk-round check");
		tab("Checklist");
		// A vehicle check shows its checklist before the start, but the answer cannot be changed.
		assertFalse(find("cboChecklist_Answer").isEnabled());
		tab("Job Summary");
		click("Start Job");
		// Starting this job asks for two texts in turn, each confirmed with OK.
		type("txtPromptTxt_Text", "AB12 CDE");
		click("OK");
		type("txtPromptTxt_Text", "84300");
		click("OK");
		settle(1);
		tab("Checklist");
		assertEquals(Arrays.asList(" ", "Pass", "Fail", "N/A"), entries("cboChecklist_Answer"));
		select("cboChecklist_Answer", "Fail");
		type("txtChecklist_Notes", "Nearside tyre worn");
		// Choosing "Fail" stores answer id 2 and marks the question "M", so the next synch uploads
		// it.
		assertEquals("M", question(601).getMode());
		assertEquals(2, question(601).getSelectedAnswerId());

		back();
		click("menu_Synch");
		settle(2);
		assertEquals(2, server.question(1001, 601).get("answerId").getAsInt());
		assertEquals("Nearside tyre worn", server.question(1001, 601).get("notes").getAsString());
		// Reopening after the synch still shows the chosen answer.
		click("Daily walk-round check");
		tab("Checklist");
		assertEquals("Fail", chosen("cboChecklist_Answer"));
	}

	@Test
	public void aCustomChecklistIsPickedFromTheActiveOnesAndGetsItsTab() throws Exception
	{
		logIn("PJONES");
		click("Collect fencing panels from supplier");
		click("Start Job");
		settle(1);
		click("menu_Checklist");
		// Only active checklists are offered, so the retired one is absent.
		assertNotNull(find("Crane lift plan"));
		assertNull(find("Winter gritting (retired)"));
		click("Excavation permit");
		click("OK");
		settle(1);
		// Adding a checklist moves the pager to its new tab.
		assertEquals("Custom Checklist", tabs().get(pager().getCurrentItem()));
		assertNotNull(find("Buried services located?"));
		assertNotNull(find("Edge protection in place?"));
		// Both questions of the added checklist are held under id 999.
		assertEquals(2, Session.getCurrentJob().getChecklistQuestions(999).size());
	}

	@Test
	public void aSingleActiveChecklistIsAddedAtOnce() throws Exception
	{
		// With this one made inactive a single active checklist remains, so the menu adds it
		// without a choice.
		reseed("\"Name\": \"Excavation permit\", \"Active\": true", "\"Name\": \"Excavation permit\", \"Active\": false");
		logIn("PJONES");
		click("Collect fencing panels from supplier");
		click("Start Job");
		settle(1);
		click("menu_Checklist");
		settle(1);
		assertEquals("Custom Checklist", tabs().get(pager().getCurrentItem()));
		assertNotNull(find("Lift plan briefed to operator?"));
	}

	@Test
	public void noActiveChecklistOrNoNetworkGiveTheirAlerts() throws Exception
	{
		// With every checklist inactive, the menu shows the first alert; once the network is off
		// it shows the network alert instead.
		reseed("\"Active\": true", "\"Active\": false");
		logIn("PJONES");
		click("Collect fencing panels from supplier");
		click("menu_Checklist");
		assertEquals("There are no active checklists to choose from.", alert());
		click("OK");
		network(false);
		click("menu_Checklist");
		assertEquals("You must have a network connection to add to a custom checklist.", alert());
	}

	@Test
	public void theStatusListIsThatOfTheJobsType() throws Exception
	{
		// PJONES's collection is of type 2 here, which has no statuses (type 25 has two).
		reseed("\": 28,", "\": 2,");
		logIn("PJONES");
		click("Collect fencing panels from supplier");
		click("Start Job");
		settle(1);
		tab("Notes");
		// Find gives null, as the Notes page here has no status spinner.
		assertNull(find("cboNotes_Status"));
		assertTrue(Session.getJobStatusValues(2).isEmpty());
		assertEquals(2, Session.getJobStatusValues(25).size());
	}

	@Test
	public void aCompletedVehicleCheckIsReadOnly() throws Exception
	{
		logIn("JSMITH");
		drawer();
		click("Completed Veh. Checks");
		click("Daily walk-round check");
		tab("Checklist");
		assertEquals("Pass", chosen("cboChecklist_Answer"));
		assertFalse(find("cboChecklist_Answer").isEnabled());
		// Find by text gives the view that shows the stored note.
		assertEquals("Nearside indicator lens cracked", ((TextView) find("Nearside indicator lens cracked")).getText().toString());
		tab("Notes");
		assertFalse(find("txtNotes_Notes").isEnabled());
		assertEquals("Passed", chosen("cboNotes_Status"));
	}

	@Test
	public void sqlRowValuesAreTypedByTheirTypeNames()
	{
		// Gson fills the public Columns, Type and Value fields; the extra Name key is left out,
		// and the last column has no Value.
		SxSqlRow row = new Gson().fromJson("{\"Columns\": [{\"Name\": \"CqsId\", \"Type\": \"Int32\", \"Value\": \"12\"}, {\"Type\": \"Int64\", \"Value\": \"9000000000\"},"
			+ " {\"Type\": \"Decimal\", \"Value\": \"2.5\"}, {\"Type\": \"Boolean\", \"Value\": \"true\"}, {\"Type\": \"String\", \"Value\": \"Crane\"}, {\"Type\": \"Int32\"}]}", SxSqlRow.class);
		assertEquals(Integer.valueOf(12), row.getColumnAtIndex(0).getValue());
		// 9000000000 is beyond int range, which is why Int64 comes back as a Long.
		assertEquals(Long.valueOf(9000000000L), row.getColumnAtIndex(1).getValue());
		assertEquals(Double.valueOf(2.5), row.getColumnAtIndex(2).getValue());
		assertEquals(Boolean.TRUE, row.getColumnAtIndex(3).getValue());
		assertEquals("Crane", row.getColumnAtIndex(4).getValue());
		assertNull(row.getColumnAtIndex(5).getValue());
	}
}
