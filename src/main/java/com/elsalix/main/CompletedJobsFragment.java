/*
 * Shows the completed jobs held in Session as a list and tries to open one on the job detail
 * screen when a row is tapped or when a scanned code matches one of its items. The scroll position
 * is saved to Session on pause and restored when the view is created. A local broadcast,
 * com.elsalix.RefreshJobList, rebuilds the adapter and can carry GoToDoc, GoToMbw and
 * GoToChecklist extras that jump straight to a job. NFC tags and barcodes arrive through
 * SxNfcListener and SxScanListener, and both pass to processScanCode; a code that matches no item
 * is handed to MainActivity's off-hire prompt.
 */
package com.elsalix.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvemex.Sx;
import com.galvemex.SxDialog;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.interfaces.SxNfcListener;
import com.galvemex.interfaces.SxScanListener;
import com.elsalix.adapters.CompletedJobsAdapter;

import java.util.ArrayList;

public class CompletedJobsFragment extends Fragment implements SxNfcListener, SxScanListener
{
	private MainActivity mainActivity;
	private View jobListView;
	private ListView jobList;
	private CompletedJobsAdapter adapter;
	private RefreshJobListReceiver refreshReceiver;
    /**
     * Navigation targets read from fragment arguments or a refresh broadcast; -1 and false mean no
     * target.
     */
    private int mGoToDoc = -1;
    private int mGoToMbw = -1;
    private boolean mGoToChecklist = false;

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		jobListView = inflater.inflate(R.layout.list_fill, container, false);
		jobList = (ListView)jobListView.findViewById(R.id.lst_SxList_FillScreen);

		// Makes this fragment current and clears the current job, so no job stays selected while
		// the list is shown.
		Session.currentFragment = this;
		Session.setCurrentJob(null);
        Session.setSignatureAlertShown(false);

		// Restores the position onPause stored: the index of the first visible row and its pixel
		// offset from the top.
		jobList.setSelectionFromTop(Session.getJobListIndex(), Session.getJobListOffset());
		AttachListeners();
		setHasOptionsMenu(true);

        Session.createJsonFile(null);
        jobList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Only a touch-driven scroll clears focus; fling and idle states are ignored.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
                {   //close keyboard as list scroll starts
                    if (Session.context instanceof Activity)
                    {
                        View v = ((Activity)Session.context).getCurrentFocus();
                        if (v != null)
                            v.clearFocus();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        // Each key is removed after it is read, so a later onCreateView with the same arguments
        // does not pick the target up again.
        Bundle args = getArguments();
        if (args != null)
        {
            mGoToDoc = getArguments().getInt("GoToDoc", -1);
            mGoToMbw = getArguments().getInt("GoToMbw", -1);
            mGoToChecklist = getArguments().getBoolean("GoToChecklist", false);
            getArguments().remove("GoToDoc");
            getArguments().remove("GoToMbw");
            getArguments().remove("GoToChecklist");
        }

        // With no job list in Session the list gets no adapter and shows nothing.
        if (Session.getCompletedJobs() != null)
        {
            adapter = new CompletedJobsAdapter(getActivity(), R.layout.job_list_row_template, Session.getCompletedJobs());
            jobList.setAdapter(adapter);
        }

        return jobListView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast needs the host to be MainActivity; any other host throws ClassCastException.
		mainActivity = (MainActivity)activity;
	}

	@Override
	public void onPause()
	{
		super.onPause();
        // Saves the first visible row and its top offset; an empty list has no child, so the
        // offset falls back to 0.
        Session.setJobListIndex(jobList.getFirstVisiblePosition());
        View v = jobList.getChildAt(0);
        Session.setJobListOffset((v == null) ? 0 : v.getTop());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// An IllegalArgumentException from unregistering is swallowed so destroying the fragment
		// cannot fail on it.
		try
		{
			LocalBroadcastManager.getInstance(Sx.getContext()).unregisterReceiver(refreshReceiver);
		}
        catch (IllegalArgumentException e){ }
	}

	@Override
	public void onResume()
	{
        super.onResume();
        try
        {
            // Drops the receiver from any earlier onResume before registering a new one, so only
            // one receiver listens for "com.elsalix.RefreshJobList".
            LocalBroadcastManager.getInstance(Sx.getContext()).unregisterReceiver(refreshReceiver);
        }
        catch (IllegalArgumentException e)
        { }
        IntentFilter intFilt = new IntentFilter("com.elsalix.RefreshJobList");
        refreshReceiver = new RefreshJobListReceiver();
        LocalBroadcastManager.getInstance(Sx.getContext()).registerReceiver(refreshReceiver, intFilt);
        // The adapter is rebuilt on every resume from the current Session.getCompletedJobs(), so
        // the list matches whatever Session holds now.
        if (Session.getCompletedJobs() != null)
        {
            adapter = new CompletedJobsAdapter(mainActivity, R.layout.job_list_row_template, Session.getCompletedJobs());
            jobList.setAdapter(adapter);   
        }

       
	}

	public void AttachListeners()
	{
		jobList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// No job can be opened while MainActivity reports a sync in progress.
			if (mainActivity.getIsSynching())
				{
					SxDialog.showWarningAlert("Please wait until synchronisation has completed before entering a job");
				}
				else
				{
                    TextView tvJobDesc = (TextView)view.findViewById(R.id.lblJobList_JobDescription);
                    Bundle args = new Bundle();
                    // A job opened from the list is view-only and shows its alert text.
                    args.putBoolean("ShowAlertText", true);
                    args.putBoolean("ViewOnly", true);
                    // Each row's description label carries an int array tag whose first element is
                    // the id that goToJobScreen compares with getSyrinxMbwId.
                    int[] jobIds = (int[])tvJobDesc.getTag();
					goToJobScreen(jobIds[0], args);
				}
		}
		});
	}
		
	/**
	 * Goes to a job given by a job id
	 * @param jobId The id of the job to be loaded
	 * @param args The arguments passed to the job screen
	 */
	private void goToJobScreen(int jobId, Bundle args)
	{
		SxJob job = null;

		// Linear search for the first job whose getSyrinxMbwId equals jobId; the null check in the
		// loop condition makes a missing list behave like an empty one.
		for (int i = 0; Session.getCompletedJobs() != null && i < Session.getCompletedJobs().size(); i++)
		{
			if (Session.getCompletedJobs().get(i).getSyrinxMbwId() == jobId)
			{
				job = Session.getCompletedJobs().get(i);
				break;
			}
		}
		// An id that matches no job, such as the -1 the refresh receiver passes when no doc id
		// matched, ends in this error alert.
		if (job == null)
		{
			SxDialog.showErrorAlert("Error - could not open job.");
		}
		else
		{
			// Jobs whose getIsJobComplete is true are not opened; only the others reach the detail
			// screen.
			if (job.getIsJobComplete() == true)
			{
				SxDialog.showErrorAlert(getResources().getString(R.string.lib_Alert_CompletedJob_Error));
			}
			else
			{
				// Save the current job to the session variable
				Session.setCurrentJob(job);
				
				// args may be null when called from the refresh receiver.
				mainActivity.loadFragment(4, MainActivity.MenuDestination.JOBDETAIL, args);
			}
		}
	}

	/**
	 * Called when an NFC tag is scanned
	 * @param tagCode The code on the NFC tag
	 */
	@Override
	public void NfcTagScanned(String tagCode)
	{
		processScanCode(tagCode, false);
	}

	/**
	 * Called when a barcode is scanned with the barcode scanner
	 * @param result The data from the barcode scan
	 */
	@Override
	public void BarcodeScanned(String result)
	{
		processScanCode(result, true);
	}


	/**
	 * Processes a scanned code: marks the first matching job item as processed and opens its job,
	 * or shows the off-hire prompt if no item matches
	 * @param code The barcode or RFID code that has been scanned
	 * @param	isBarcode	True if the code was from a barcode scanner, false if it came from an NFC tag
	 */
	 private void processScanCode(String code, boolean isBarcode)
	 {
		 // Scans are ignored while any dialog is showing.
		 if (SxDialog.isDialogShowing() == null)
		 {
         	SxJob foundJob = null;
         	
         	// Loop through each job and its items to find any that match that code
	    	for (SxJob j : Session.getCompletedJobs() == null ? new ArrayList<SxJob>() : Session.getCompletedJobs())
	    	{
	    		for (SxProcessItem m : j.getItems())
	    		{
	    			// NFC codes are compared with the item's RfId and barcodes with its BarCode,
	    			// ignoring case; the first match in job order wins.
	    			if (!isBarcode && m.getRfId().equalsIgnoreCase(code))
         			{
                        // A match marks the item fully processed: quantity processed is set to
                        // quantity required, with mode M.
                        m.setProcessed(true);
                        m.setQtyProcessed(m.getQtyRequired());
                        m.setMode("M");
                        foundJob = j;
                        SxDialog.displayToastMessage(m.getStockNo() + " - " + m.getDescription());
                        break;
         			}
                    else if (isBarcode && m.getBarCode().equalsIgnoreCase(code))
                    {
                        m.setProcessed(true);
                        m.setQtyProcessed(m.getQtyRequired());
                        m.setMode("M");
                        foundJob = j;
                        SxDialog.displayToastMessage(m.getStockNo() + " - " + m.getDescription());
                        break;
                    }
	    		}
	    		// Stops at the first job with a match, so later jobs are left unchanged.
	    		if (foundJob != null)
	    			break;
	    		
	    		// Loop through the items again to check for a stock no match
	    		for (SxProcessItem m : j.getItems())
	    		{
                    if (m.getStockNo().equalsIgnoreCase(code))
                    {
                        m.setProcessed(true);
                        m.setQtyProcessed(m.getQtyRequired());
                        m.setMode("M");
                        foundJob = j;
                        SxDialog.displayToastMessage(m.getStockNo() + " - " + m.getDescription());
                        break;
                    }
	    		}
	    		
	    		if (foundJob != null)
	    			break;
	    	}
	    	
	    	
	    	if (foundJob != null)
	    	{
                Bundle args = new Bundle();
                args.putBoolean("FromScan", true);
                goToJobScreen(foundJob.getSyrinxMbwId(), args);
	    	}
	    	else
	    	{
                ((MainActivity)Sx.getContext()).showScanResultOffHirePrompt(isBarcode, code);
	    	}

		 }
	 }

    /**
     * Handles "com.elsalix.RefreshJobList". It resets pending navigation, reads new targets from
     * the broadcast extras and removes the same keys from the activity intent.
     */
    private class RefreshJobListReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null job list becomes an empty one so the adapter and the doc search still work.
            ArrayList<SxJob> tempJobList = Session.getCompletedJobs();
            if (tempJobList == null)
                tempJobList = new ArrayList<SxJob>();
			adapter = new CompletedJobsAdapter(mainActivity, R.layout.job_list_row_template, tempJobList);
            jobList.setAdapter(adapter);

            // Targets are reset first, so a broadcast without extras navigates nowhere.
            mGoToDoc = -1;
            mGoToMbw = -1;
            mGoToChecklist = false;

            if (intent.getExtras() != null)
            {
                mGoToDoc = intent.getExtras().getInt("GoToDoc", -1);
                // Removing the same keys from MainActivity's intent means a later read of that
                // intent finds no target.
                mainActivity.getIntent().removeExtra("GoToDoc");

                mGoToMbw = intent.getExtras().getInt("GoToMbw", -1);
                mainActivity.getIntent().removeExtra("GoToMbw");

                mGoToChecklist = intent.getExtras().getBoolean("GoToChecklist", false);
                mainActivity.getIntent().removeExtra("GoToChecklist");
            }

            if (mGoToDoc != -1)
            {
                // Find the job with the given doc id and go to it
                int jobId = -1;
                // The loop does not break, so if several jobs share the doc id the last one in the
                // list is chosen.
                for(SxJob j : tempJobList)
                {
                    if (j.getDocId() == mGoToDoc)
                    {
                        jobId = j.getSyrinxMbwId();
                    }
                }
                goToJobScreen(jobId, null);
            }
            // This runs after the doc check, so a broadcast carrying both targets tries to open
            // two jobs in turn.
            if (mGoToMbw != -1)
            {
                // GoToChecklist only takes effect together with an MbwId and is passed on as an
                // argument to the job screen.
                if (mGoToChecklist == false)
                {
                    goToJobScreen(mGoToMbw, null);
                }
                else
                {
                    Bundle args = new Bundle();
                    args.putBoolean("GoToChecklist", true);
                    goToJobScreen(mGoToMbw, args);
                }
            }
        }
	}
}
