/*
 * Shows one job as a swipeable set of tabs and acts on scans of that job's items. onCreateView
 * takes the session's current job or looks one up by the "JobId" argument. It builds the tab list
 * in a fixed order that depends on task type, item count and start time, then hands that list to
 * the pager adapter. One-shot argument flags pick the opening tab or message. A right swipe on the
 * first page goes back. Barcode and NFC callbacks mark the matching item processed and move to the
 * Item List tab.
 */
package com.elsalix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvemex.Sx;
import com.galvemex.SxDialog;
import com.galvemex.adapters.SxTabPagerAdapter;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxTabItem;
import com.galvemex.interfaces.SxNfcListener;
import com.galvemex.interfaces.SxScanListener;
import com.galvemex.views.RelativeTouchLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class Job_TabFragment extends Fragment implements SxScanListener, SxNfcListener
{

	/**
	 * Order sets pager positions; tabs are later found again by title and counted index, so titles
	 * must stay unique.
	 */
	private ArrayList<SxTabItem> jobTabItems;

	private SxJob selectedJob;
    private View jobTabStrip;
	private ViewPager pager;

    private final static int JOB_LIST_SWIPE_MIN_DISTANCE = 150;
    /**
     * True only when opened with ViewOnly; picks the title restored after swiping back.
     */
    public boolean isCompleted = false;

	private MainActivity mainActivity;
    private float upX;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		jobTabStrip = inflater.inflate(R.layout.tab_strip, container, false);
		Bundle args = getArguments();

        Session.currentFragment = this;
		getActivity().supportInvalidateOptionsMenu();

		// With no current job in the session, the job whose id equals the "JobId" argument becomes
		// current. If none matches, the job list is shown instead.
		if (Session.getCurrentJob() == null)
        {
            SxJob job = null;

			for (int i = 0; i < Session.getJobLists().size(); i++)
            {
				SxJob iteratedJob = Session.getJobLists().get(i);

				// Bundle.getInt gives 0 for a missing key, so without "JobId" only a job whose id
				// is 0 matches.
				if (iteratedJob.getSyrinxMbwId() == args.getInt("JobId"))
                {
                    job = iteratedJob;
                    break;
                }
            }
			Session.setCurrentJob(job);
            selectedJob = job;
        }
		else
			selectedJob = Session.getCurrentJob();

    	if (selectedJob == null)
    	{
    		// Tabs kept from an earlier showing of this screen would look for the job too, so they go.
    		List<Fragment> kept = getChildFragmentManager().getFragments();
    		for (int i = 0; kept != null && i < kept.size(); i++)
    			if (kept.get(i) != null)
    				getChildFragmentManager().beginTransaction().remove(kept.get(i)).commitNowAllowingStateLoss();
    		// mainActivity is already set here because onAttach runs before onCreateView.
    		mainActivity.loadFragment(null, MainActivity.MenuDestination.JOBLIST, null);
    		// Returns the bare strip, so the pager, adapter and touch listener are never set up on
    		// this path.
    		return jobTabStrip;
    	}

        // Mode is reset to "M" on every creation and only then switched to "X" for view-only
        // opens.
        selectedJob.setMode("M");

        if (args != null && args.getBoolean("ViewOnly"))
        {
            selectedJob.setMode("X");
            isCompleted = true;
        }

        int currentPos = 0;

		//initialize tabs and fragments
		jobTabItems = new ArrayList<>();
		// Job Summary is always position 0 and shares the fragment's own argument bundle.
		jobTabItems.add(new SxTabItem("Job Summary", currentPos, args, "com.elsalix.main.JobSummaryFragment"));

        // currentPos is the index the next tab gets. For a vehicle check with both checklists and
        // items that is not started: Summary 0, Checklist 1, Custom Checklist 2, Item List 3.
        currentPos++;

		// For vehicle checks both checklists come right after Summary and need no start time.
		// Other task types get them only after the job has started, placed after Photos.
		if (selectedJob.hasChecklistOneQuestions() && Session.getCurrentJob().getTaskType() == Sx.JobType.VEHICLE_CHECK)
		{
			Bundle bundle = new Bundle();

			if (args.getBoolean("ViewOnly"))
				bundle.putBoolean("ViewOnly", true);

			// CheckListNo 1 selects the standard checklist and 999 the custom one; the same
			// numbers are read back from "CheckListId" below.
			bundle.putInt("CheckListNo", 1);
			jobTabItems.add(new SxTabItem("Checklist", currentPos, bundle, "com.galvemex.fragments.SxCheckListFragment"));

            currentPos++;
		}

		if (Session.getCurrentJob().getTaskType() == Sx.JobType.VEHICLE_CHECK && selectedJob.hasCustomChecklistQuestions(selectedJob.getSyrinxMbwId()))
		{
			Bundle bundle = new Bundle();

			if (args.getBoolean("ViewOnly"))
				bundle.putBoolean("ViewOnly", true);

			bundle.putInt("CheckListNo", 999);
			jobTabItems.add(new SxTabItem("Custom Checklist", currentPos, bundle, "com.galvemex.fragments.SxCheckListFragment"));

            currentPos++;
		}

		if (selectedJob.getItems().size() > 0)
		{
			// Item List gets no argument bundle; processScanCode writes into it later via
			// putArgsBoolean.
			jobTabItems.add(new SxTabItem("Item List", currentPos, "com.elsalix.main.ItemListFragment"));
            currentPos++;
		}

		//NB >>:  blank start date implies that the job hasn't been started yet
		if (!Sx.IsNullorEmpty(Session.getCurrentJob().getStartDateTime()))
		{
			jobTabItems.add(new SxTabItem("Notes", currentPos, args, "com.elsalix.main.JobNotesFragment"));

            currentPos++;
			jobTabItems.add(new SxTabItem("Photos", currentPos, args, "com.galvemex.fragments.SxPhotoListFragment"));

            currentPos++;
			if (selectedJob.hasChecklistOneQuestions() && Session.getCurrentJob().getTaskType() != Sx.JobType.VEHICLE_CHECK)
			{
				Bundle bundle = new Bundle();

				if (args.getBoolean("ViewOnly"))
					bundle.putBoolean("ViewOnly", true);

				bundle.putInt("CheckListNo", 1);
				jobTabItems.add(new SxTabItem("Checklist", currentPos, bundle, "com.galvemex.fragments.SxCheckListFragment"));

                currentPos++;
			}

			if (Session.getCurrentJob().getTaskType() != Sx.JobType.VEHICLE_CHECK && Session.getCurrentJob().hasCustomChecklistQuestions(Session.getCurrentJob().getSyrinxMbwId()))
			{
				Bundle bundle = new Bundle();
            	
				if (args.getBoolean("ViewOnly"))
					bundle.putBoolean("ViewOnly", true);
				
				bundle.putInt("CheckListNo", 999);
				jobTabItems.add(new SxTabItem("Custom Checklist", currentPos, bundle, "com.galvemex.fragments.SxCheckListFragment"));

                currentPos++;
			}			

			// Signature is always the last tab of a started job.
			jobTabItems.add(new SxTabItem("Signature", currentPos, args, "com.elsalix.main.SignatureFragment"));
            currentPos++;
		}

		//initialize view pager
		pager = (ViewPager) jobTabStrip.findViewById(R.id.pager);


		if (pager.getAdapter() == null)
			pager.setAdapter(new SxTabPagerAdapter(getChildFragmentManager(), jobTabItems));

		// The flags are tested in this order, and only the first true one is handled. Each is
		// removed after use except FromScan and GoToChecklist.
		if (args != null)
		{
            if (args.getBoolean("JobReset"))
            {
                SxDialog.displayToastMessage("Job Reset");

                args.remove("JobReset");
            }
			else if(args.getBoolean("JobStarted"))
            {
				SxDialog.displayToastMessage("Job Started");
                args.remove("JobStarted");

                if (selectedJob.getItems().size() > 0)
                    pager.setCurrentItem(1);
            }
			else if(args.getBoolean("JobStartedNoMsg"))
            {
                if (selectedJob.getItems().size() > 0)
                    pager.setCurrentItem(1);

                args.remove("JobStartedNoMsg");
            }
			else if(args.getBoolean("ShowAlertText"))
			{
				if (!Sx.IsNullorEmpty(Session.getCurrentJob().getAlertText()))
					SxDialog.showInfoAlert(Session.getCurrentJob().getAlertText());
				
				getArguments().remove("ShowAlertText");
			}
			else if(args.getBoolean("GotoNotes"))
			{
				int count = 0;

				for (SxTabItem tabItem : jobTabItems)
				{
					// String.matches treats the title as a regex; these titles have no special
					// characters, so it acts as whole-string equality.
					if (tabItem.getTabTitle().matches("Notes"))
					{
						pager.setCurrentItem(count);
						break;
					}

					count++;
				}

				getArguments().remove("GotoNotes");
			}
			else if(args.getBoolean("FromScan"))
			{
				int count = 0;
				
				for (SxTabItem tabItem : jobTabItems)
				{
					if (tabItem.getTabTitle().matches("Job Summary"))
					{
						// Sets StartJob in the Summary tab's arguments before showing it.
						tabItem.putArgsBoolean("StartJob", true);
						pager.setCurrentItem(count);
						break;
					}

					count++;
				}
			}
			else if(args.getBoolean("GoToChecklist"))
			{
				int count = 0;
				
				for (SxTabItem tabItem : jobTabItems)
				{
					if (tabItem.getTabTitle().matches("Custom Checklist"))
					{
						pager.setCurrentItem(count);
						break;
					}

					count++;
				}
			}
			else if(args.getBoolean("GoToCheckListQuestion"))
			{
				int checkListId = args.getInt("CheckListId");
				String tabTitle = "";
                int count = 0;
				int questId = args.getInt("QuestionId");
				
				// Any other id leaves tabTitle empty. No title matches "", so the loop ends
				// without moving the pager.
				if (checkListId == 1)
					tabTitle = "Checklist";
				
				if (checkListId == 999)
					tabTitle = "Custom Checklist";
				
				for (SxTabItem tabItem : jobTabItems)
				{
					if (tabItem.getTabTitle().matches(tabTitle))
					{
						pager.setCurrentItem(count, true);
						break;
					}

					count++;
				}
				
				getArguments().remove("GoToCheckListQuestion");

				pager.scrollBy(0, 600);
			}
		}

        //On the first page, a left-to-right swipe returns to the job list
        pager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (getCurrentPage() == 0)
                {
                    switch (event.getAction())
                    {
                        case (MotionEvent.ACTION_UP):

                            upX = event.getX();

                            // The down position comes from RelativeTouchLayout's static
                            // lastActionDownX. Down at 100 and up at 300 gives -200: past 150 and
                            // negative, so it goes back. Up at 200 gives -100, which is ignored.
                            float deltaX = RelativeTouchLayout.lastActionDownX - upX;
                            if (Math.abs(deltaX) > JOB_LIST_SWIPE_MIN_DISTANCE)
                            {
                                // left or right
                                if (deltaX < 0)
                                {
                                    //swipe left to right
                                    getActivity().getSupportFragmentManager().popBackStack();

                                    if (isCompleted)
                                        mainActivity.setTitle("Completed Veh. Checks");
                                    else
                                        mainActivity.setTitle("Job List");

                                    // Consuming the event keeps the pager from also acting on this
                                    // gesture; other cases return false so normal paging still
                                    // works.
                                    return true;
                                }
                            }
                            break;
                    }
                }
                return false;
            }


        });

		return jobTabStrip;
	}

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is any activity other than MainActivity.
        this.mainActivity = (MainActivity)activity;
    }

	//returns current page of tab frag
	public int getCurrentPage()
	{
			// Index into jobTabItems, since the adapter was built from that list.
			return pager.getCurrentItem();
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        
    	// An NFC result is routed through BarcodeScanned, so its code is matched against item
    	// barcodes, not RFID values.
    	if (requestCode == Session.NFC_ID && resultCode == Activity.RESULT_OK)
    	{
    		String returnCode = data.getStringExtra("NFC_CODE");
            BarcodeScanned(returnCode);
    	}

		// Every result, NFC or not, is also passed on to each child tab fragment.
		if (fragments != null)
		{
			for(Fragment fragment : fragments)
			{
		        if(fragment != null)
		            fragment.onActivityResult(requestCode, resultCode, data);
		    }
		}
	}
    
    @Override
    public void onResume()
	{
    	super.onResume();
    }

    @Override
    public void BarcodeScanned(String result)
    {
        processScanCode(result, true);
    }

    @Override
    public void NfcTagScanned(String tagHexValue)
    {
        processScanCode(tagHexValue, false);
    }

    private void processScanCode(String code, boolean isBarcode)
    {
        // Scans are ignored while SxDialog reports a dialog as showing.
        if(SxDialog.isDialogShowing() == null)
        {
            boolean foundItem = false;
            int tabIdx = 0;

            for (SxProcessItem item : selectedJob.getItems())
            {
                // && binds tighter than ||, so this reads as (NFC and RFID matches) or (barcode
                // and barcode matches), ignoring case.
                if (!isBarcode && item.getRfId().equalsIgnoreCase(code) || (isBarcode && item.getBarCode().equalsIgnoreCase(code)))
                {
                    foundItem = true;

                    // The first matching item is marked fully processed: quantity processed is set
                    // to quantity required.
                    item.setProcessed(true);
                    item.setQtyProcessed(item.getQtyRequired());
                    item.setMode("M");

                    SxDialog.displayToastMessage(item.getStockNo() + " - " + item.getDescription());

                    for (SxTabItem tabItem : jobTabItems)
                    {
                        if (tabItem.getTabTitle().matches("Item List"))
                        {
                            tabItem.putArgsBoolean("StartJob", true);

                            pager.setCurrentItem(tabIdx);
                            // resultCode 0 is not RESULT_OK (-1), so the NFC branch is skipped and
                            // this call only forwards to the child fragments.
                            onActivityResult(0, 0, null);

                            break;
                        }

                        tabIdx++;
                    }

                    // Only the first matching item is handled, even if several share the code.
                    break;
                }
            }

            if (!foundItem)
                SxDialog.showErrorAlert("This " + (isBarcode ? "barcode " : "RFID tag ") + "does not belong to any item on this job.");
        }

    }

}
