/*
 * Shows the session's job list and opens a job's detail screen when a row is tapped or when a
 * scanned code matches one of its items. The session's current job is cleared when the view is
 * built. The scroll position is saved in onPause and restored on the next build. onResume
 * registers a local receiver for "com.elsalix.RefreshJobList" that rebuilds the list and can jump
 * straight to a job given by document id or job id in the broadcast extras. Every path into a job
 * goes through goToJobScreen, which refuses completed jobs.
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
import com.elsalix.adapters.JobListAdapter;

import java.util.ArrayList;

public class JobListFragment extends Fragment implements SxScanListener, SxNfcListener {

	private View jobListView;
	private ListView jobList;
	private JobListAdapter adapter;
	private MainActivity mainActivity;
	private RefreshJobListReceiver refreshReceiver;
	/**
	 * -1 means no job to open; these hold the targets read from arguments or broadcast extras.
	 */
	private int mGoToDoc = -1;
	private int mGoToMbw = -1;
	private boolean mGoToChecklist = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		jobListView = inflater.inflate(R.layout.list_fill, container, false);
		jobList = (ListView)jobListView.findViewById(R.id.lst_SxList_FillScreen);

		Session.currentFragment = this;
		// On the list screen no job is selected, so the session's current job is cleared.
		Session.setCurrentJob(null);
		Session.setSignatureAlertShown(false);
		
		// Restores the row and pixel offset saved by onPause.
		jobList.setSelectionFromTop(Session.getJobListIndex(), Session.getJobListOffset());
		
		AttachListeners();
		
		setHasOptionsMenu(true);
		
		Session.createJsonFile(null);
			
		jobList.setOnScrollListener(new AbsListView.OnScrollListener() {

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
	            	// Dismiss keyboard and clear focus once scrolling commences
	            	if (Session.context instanceof Activity) {
	            		View v = ((Activity)Session.context).getCurrentFocus();
	            		if (v!=null) v.clearFocus();
	            	}	            		
	            }
	        }

	        @Override
	        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
		});
		
		// Check to see whether we have been told to go directly to a specific job detail page.
		Bundle bundle = getArguments();
		// The keys are removed after reading, so a later rebuild from the same arguments does not
		// read them again.
		if (bundle != null) {
			mGoToDoc = getArguments().getInt("GoToDoc", -1);
			mGoToMbw = getArguments().getInt("GoToMbw", -1);
			mGoToChecklist = getArguments().getBoolean("GoToChecklist", false);
			getArguments().remove("GoToDoc");
			getArguments().remove("GoToMbw");
			getArguments().remove("GoToChecklist");
		}

		// Show the job list held in the session, if there is one
		if (Session.getJobLists() != null) {
			adapter = new JobListAdapter(getActivity(), R.layout.job_list_row_template, Session.getJobLists());
			jobList.setAdapter(adapter);		
		}
		
		return jobListView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mainActivity = (MainActivity)activity; 
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Session.setJobListIndex(jobList.getFirstVisiblePosition());
		
		View v = jobList.getChildAt(0);
		// Saves the top child's pixel offset so the row is restored at the same height; an empty
		// list stores 0.
		Session.setJobListOffset((v == null) ? 0 : v.getTop());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// An IllegalArgumentException from unregistering is caught and ignored.
			LocalBroadcastManager.getInstance(Sx.getContext()).unregisterReceiver(refreshReceiver);
		} catch (IllegalArgumentException e) {
			
		}
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		
		try {
			// Drops the receiver held in the field before a new one replaces it, so the fragment
			// does not leave an older receiver registered.
			LocalBroadcastManager.getInstance(Sx.getContext()).unregisterReceiver(refreshReceiver);
		} catch (IllegalArgumentException e) {
			
		}
		
		IntentFilter intentFilter = new IntentFilter("com.elsalix.RefreshJobList");
		refreshReceiver = new RefreshJobListReceiver();
		LocalBroadcastManager.getInstance(Sx.getContext()).registerReceiver(refreshReceiver, intentFilter);
		
		
		// The adapter is rebuilt on every resume from the session's current job list.
		if (Session.getJobLists() != null) {
			adapter = new JobListAdapter(mainActivity, R.layout.job_list_row_template, Session.getJobLists());
			jobList.setAdapter(adapter);		
		}
	}
	
	public void AttachListeners() {
		jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
				if (mainActivity.getIsSynching()) {
					SxDialog.showWarningAlert("Please wait until synchronisation has completed before entering a job");
				}
				else {
					TextView jobDescription = (TextView)v.findViewById(R.id.lblJobList_JobDescription);
					
					Bundle bundle = new Bundle();
					bundle.putBoolean("ShowAlertText", true);
					
					// The description view's tag is an int array whose first element is matched
					// against getSyrinxMbwId in goToJobScreen.
					goToJobScreen(((int[])jobDescription.getTag())[0], bundle);
				}
			}
		});	
	}
	
	private void goToJobScreen(int jobId, Bundle data) {
		SxJob targetJob = null;
		
		// A linear search by job id; a null session list or no match leaves targetJob null and
		// shows the error below.
		for (int i = 0; Session.getJobLists() != null && i < Session.getJobLists().size(); i++) {
			SxJob job = Session.getJobLists().get(i);
			
			if (job.getSyrinxMbwId() == jobId) {
				targetJob = job;
				break;
			}	
		}
		
		if (targetJob != null) {
			if (targetJob.getIsJobComplete()) {
				SxDialog.showErrorAlert(getResources().getString(R.string.lib_Alert_CompletedJob_Error));
			}
			else {
				// The job becomes the session's current job before the detail screen is loaded
				// with the given bundle.
				Session.setCurrentJob(targetJob);
				
				mainActivity.loadFragment(null, MainActivity.MenuDestination.JOBDETAIL, data);

			}
		}
		else {
			SxDialog.showErrorAlert("Error - could not open job.");
		}
	}

	private class RefreshJobListReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<SxJob> tempJobList = Session.getJobLists();
			
			if (tempJobList == null) {
				tempJobList = new ArrayList<SxJob> ();
			}
			
			// A null session list is shown as an empty list rather than leaving the old adapter in
			// place.
			adapter = new JobListAdapter(mainActivity, R.layout.job_list_row_template, tempJobList);
			jobList.setAdapter(adapter);	
			// Reset first, so a broadcast without extras opens no job; the same keys are also
			// removed from the activity's intent.
			mGoToDoc = -1;
			mGoToMbw = -1;
			mGoToChecklist = false;

			if (intent.getExtras() != null) {
				mGoToDoc = intent.getExtras().getInt("GoToDoc", -1);
				mainActivity.getIntent().removeExtra("GoToDoc");
				
				mGoToMbw = intent.getExtras().getInt("GoToMbw", -1);
				mainActivity.getIntent().removeExtra("GoToMbw");
				
				mGoToChecklist = intent.getExtras().getBoolean("GoToChecklist", false);
				mainActivity.getIntent().removeExtra("GoToChecklist");
			}
			
			if (mGoToDoc != -1) {
				int targetMbwId = -1;
				// There is no break, so the last matching job wins: if document 12 belongs to jobs
				// 40 and 41, job 41 is opened. With no match, -1 is passed on and goToJobScreen
				// shows its error.
				for (SxJob job: tempJobList) {
					if (job.getDocId() == mGoToDoc) {
						targetMbwId = job.getSyrinxMbwId();
					}
				}
				goToJobScreen(targetMbwId, null);
			}
			// This check runs even after the document branch, so a broadcast carrying both extras
			// calls goToJobScreen twice.
			if (mGoToMbw != -1) {
				if (!mGoToChecklist) {
					goToJobScreen(mGoToMbw, null);
				}
				else {
					Bundle pageArgs = new Bundle();
					pageArgs.putBoolean("GoToChecklist", true);
					goToJobScreen(mGoToMbw, pageArgs);
				}
			}
		}
	}
	
	@Override
	public void NfcTagScanned(String tagCode) {
		processScanCode(tagCode, false);
	}

	@Override
	public void BarcodeScanned(String result) {
		processScanCode(result, true);
	}
	
	private void processScanCode(String code, boolean isBarcode) {
		// Don't process if dialogs are showing.
		if (SxDialog.isDialogShowing() != null) {
			return;
		}
		
		SxJob tapJob = null;
		
		// A null job list is treated as empty. Within each job, RFID or barcode matches are tried
		// first, then stock numbers, before moving to the next job, so a stock-number match in an
		// earlier job beats a barcode match in a later one.
		for (SxJob job: Session.getJobLists() == null ? new ArrayList<SxJob>() : Session.getJobLists()) {
			for (SxProcessItem item : job.getItems()) {
				if (   (!isBarcode && item.getRfId().equalsIgnoreCase(code))
					|| ( isBarcode && item.getBarCode().equalsIgnoreCase(code))) {
					item.setProcessed(true);
					item.setQtyProcessed(item.getQtyRequired());
					item.setMode("M");
					tapJob = job;
					SxDialog.displayToastMessage(item.getStockNo() + " - " +
							item.getDescription());
					break;
				}
			}
			
			if (tapJob != null) {
				break;
			}
			else {
				for (SxProcessItem item : job.getItems()) {
					if (item.getStockNo().equalsIgnoreCase(code)) {
						item.setProcessed(true);
						item.setQtyProcessed(item.getQtyRequired());
						item.setMode("M");
						tapJob = job;
						SxDialog.displayToastMessage(item.getStockNo() + " - " +
								item.getDescription());
						break;
					}
				}
				
				if (tapJob != null) {
					break;
				}
			}
		}
		
		if (tapJob != null) {
			// A match opens the job with "FromScan" set. Without a match the off-hire prompt is
			// shown, which needs Sx.getContext() to be a MainActivity.
			Bundle bundle = new Bundle();
			
			bundle.putBoolean("FromScan", true);
			goToJobScreen (tapJob.getSyrinxMbwId(), bundle);
		}
		else {
			((MainActivity)Sx.getContext()).showScanResultOffHirePrompt(isBarcode, code);
		}
	}
}
