/*
 * Shows and edits the notes, the status and, for one task type, the travel and worked time of the
 * job held in Session. onCreateView takes that job, fills the notes box, builds the status spinner
 * from the status map for the job's task type, sets up the four time spinners and then reads the
 * ViewOnly argument. onStop writes the values back into that same job object. The status and time
 * sections are saved only if they are visible, so the visibility set while the view is built
 * decides what is stored.
 */
package com.elsalix.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvemex.Sx;
import com.galvemex.SxOpt;
import com.galvemex.dataobjects.SxJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JobNotesFragment extends Fragment
{
    private View jobNotes;
    private EditText notesText;
    private SxJob selectedJob;
    private Spinner status;
    private TextView statusHeader;
    private View statusSeparator;
    /**
     * Maps status ids to display text. statusString holds the same texts in the map's iteration
     * order, with a blank entry at index 0, so a spinner position is an index into statusString.
     */
    private HashMap<Integer, String> statusKeyValue;
    private ArrayList<String> statusString;
	private RelativeLayout jobTravelTime;
	private RelativeLayout jobHoursWorked;
	private Spinner spnTravelTimeHrs;
	private Spinner spnTravelTimeMins;
	private Spinner spnHrsWorkedHrs;
	private Spinner spnHrsWorkedMins;
    private boolean mViewOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        this.jobNotes = inflater.inflate(R.layout.job_notes, container, false);

        // This is the job object shared through Session, and onStop changes its fields directly
        // rather than a copy.
        this.selectedJob = Session.getCurrentJob();

        this.notesText = (EditText) this.jobNotes.findViewById(R.id.txtNotes_Notes);
        this.notesText.setText(this.selectedJob.getCompleteNotes());

        jobTravelTime = (RelativeLayout)this.jobNotes.findViewById(R.id.rlyJobNotes_TravelTime);
        spnTravelTimeHrs = (Spinner)jobNotes.findViewById(R.id.cboNotes_TravelTimeHrs);
        spnTravelTimeMins = (Spinner)jobNotes.findViewById(R.id.cboNotes_TravelTimeMins);
        jobHoursWorked = (RelativeLayout)this.jobNotes.findViewById(R.id.rlyJobNotes_HoursWorked);
        spnHrsWorkedHrs = (Spinner)jobNotes.findViewById(R.id.cboNotes_HoursWorkedHrs);
        spnHrsWorkedMins = (Spinner)jobNotes.findViewById(R.id.cboNotes_HoursWorkedMins);



        this.status = (Spinner) this.jobNotes.findViewById(R.id.cboNotes_Status);
        this.statusHeader = (TextView) this.jobNotes.findViewById(R.id.lblNotes_StatusHeader);
        this.statusSeparator = this.jobNotes.findViewById(R.id.vieNotes_Line1);

        // Must run after status, statusHeader and statusSeparator are found and after selectedJob
        // is set, because it shows or hides those views based on the job's task type.
        this.PopulateJobNoteStatus();

        TimeSetup();

        this.mViewOnly = this.getArguments().getBoolean("ViewOnly");

        // Only the notes box is disabled here; the status and time spinners can still be changed.
        if (this.mViewOnly)
        {
            this.notesText.setClickable(false);
            this.notesText.setEnabled(false);
        }

        return this.jobNotes;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Notes are written back on every stop, even in view-only mode, where the text is the same
        // as it was loaded.
        this.selectedJob.setCompleteNotes(this.notesText.getText().toString());

        if (this.status.getVisibility() == View.VISIBLE)
        {
            // The adapter was built from statusString, so the selected position indexes it
            // directly, including the blank entry at 0.
            String selectedStatus = this.statusString.get(this.status.getSelectedItemPosition());

            // As a regex, a single space matches only the blank entry itself, and choosing it
            // stores status 0.
            if (!selectedStatus.matches(" "))
            {
                // Looks up the id by its display text. If two ids share a text, the first one met
                // in the map's iteration order wins.
                for (Map.Entry<Integer, String> kvp : this.statusKeyValue.entrySet())
                {
                    if (selectedStatus.equals(kvp.getValue()))
                    {
                        this.selectedJob.setJobStatus(kvp.getKey());
                        break;
                    }
                }
            }
            else
            {
                this.selectedJob.setJobStatus(0);
            }
        }

        // If TimeSetup hid this section, the job's travel time fields are left as they were.
        if (this.jobTravelTime.getVisibility() == View.VISIBLE)
        {
            this.selectedJob.setTimeTravelHrs(this.spnTravelTimeHrs.getSelectedItem().toString());
            this.selectedJob.setTimeTravelMins(this.spnTravelTimeMins.getSelectedItem().toString());
        }

        if (this.jobHoursWorked.getVisibility() == View.VISIBLE)
        {
            this.selectedJob.setTimeWorkedHrs(this.spnHrsWorkedHrs.getSelectedItem().toString());
            this.selectedJob.setTimeWorkedMins(this.spnHrsWorkedMins.getSelectedItem().toString());
        }
    }

    private void PopulateJobNoteStatus()
    {
        this.statusKeyValue = Session.getJobStatusValues(this.selectedJob.getTaskTypeId());

        // Values come out in HashMap iteration order, not sorted by id.
        this.statusString = new ArrayList(this.statusKeyValue.values());

        if (this.statusString.size() > 0)
        {
            // The blank first entry lets the user pick no status.
            this.statusString.add(0, " ");

            ArrayAdapter<String> adapterSeries  = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, this.statusString);
            adapterSeries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.status.setAdapter(adapterSeries);

            // An id with no entry in the map, or an entry with empty text, falls back to the blank
            // entry. For example, a job status of 0 that is not a key gives null and selects
            // position 0.
            String savedVal = this.statusKeyValue.get(this.selectedJob.getJobStatus());

            if (Sx.IsNullorEmpty(savedVal))
            {
                this.status.setSelection(0);
            }
            else
            {
                this.status.setSelection(this.statusString.indexOf(savedVal));
            }

            this.status.setVisibility(View.VISIBLE);
            this.statusHeader.setVisibility(View.VISIBLE);
            this.statusSeparator.setVisibility(View.VISIBLE);
        }
        else
        {
            // With an empty map the whole status block is hidden, and onStop then skips saving the
            // status.
            this.status.setVisibility(View.GONE);
            this.statusHeader.setVisibility(View.GONE);
            this.statusSeparator.setVisibility(View.GONE);
        }
    }
	private void TimeSetup(){

        // The time sections appear only for task type 18 when the LogTimeForContrServ option is
        // on. The early return leaves those spinners without adapters, which onStop allows for by
        // checking visibility first.
        if (selectedJob.getTaskTypeId() == 18 && SxOpt.getSystemOptionBoolValue("LogTimeForContrServ")){
			jobTravelTime.setVisibility(View.VISIBLE);
			jobHoursWorked.setVisibility(View.VISIBLE);
		} else{
			jobTravelTime.setVisibility(View.GONE);
			jobHoursWorked.setVisibility(View.GONE);
			return;
		}
		//Travel Time Set up
		String timeTravelHrs = this.selectedJob.getTimeTravelHrs();
		// The adapter is built from Session.context rather than this fragment's activity.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Session.context,
				R.array.Time_Hrs, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnTravelTimeHrs.setAdapter(adapter);
		// The stored text is matched against the resource array entries by equality, so saved
		// values must use the same strings as Time_Hrs. Any other value shows the first entry.
		int spinnerPostion = adapter.getPosition(timeTravelHrs);
		spnTravelTimeHrs.setSelection(Math.max(spinnerPostion, 0));

		String timeTravelMins = this.selectedJob.getTimeTravelMins();
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(Session.context,
				R.array.Time_Mins, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnTravelTimeMins.setAdapter(adapter2);
		// The minutes are matched in the same way against Time_Mins, and an unknown value shows
		// the first entry.
		spinnerPostion = adapter2.getPosition(timeTravelMins);
		spnTravelTimeMins.setSelection(Math.max(spinnerPostion, 0));

		//Hours worked set up
		String timeWorkedHrs = this.selectedJob.getTimeWorkedHrs();
		// Each spinner gets its own adapter, even when two spinners use the same resource array.
		ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(Session.context,
				R.array.Time_Hrs, android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnHrsWorkedHrs.setAdapter(adapter3);
		spinnerPostion = adapter3.getPosition(timeWorkedHrs);
		spnHrsWorkedHrs.setSelection(Math.max(spinnerPostion, 0));

		String timeWorkedMins = this.selectedJob.getTimeWorkedMins();
		ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(Session.context,
				R.array.Time_Mins, android.R.layout.simple_spinner_item);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnHrsWorkedMins.setAdapter(adapter4);
		// The worked minutes follow the same rule, so a missing value shows the first Time_Mins
		// entry and is saved as that entry on stop.
		spinnerPostion = adapter4.getPosition(timeWorkedMins);
		spnHrsWorkedMins.setSelection(Math.max(spinnerPostion, 0));


	}

}
