/*
 * Keeps app-wide job state in static fields and offers helpers that read it. createJsonFile walks
 * the job list, picks the jobs, items, checklist questions and images whose mode marks them as
 * changed, and writes them as one Gson JSON model to the session's JSON data file. The colour and
 * arrow helpers turn a job's task type, or its own colour strings, into values for list rows. The
 * status and vehicle check helpers read system options through SxOpt. addSessionVariablesToBundle
 * and recreateSessionVariables must use the same keys so state survives an activity being rebuilt.
 */
package com.elsalix.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvemex.Sx;
import com.galvemex.SxOpt;
import com.galvemex.dataobjects.SxChecklistAnswer;
import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxReturnSynchDAWorkItemsModel;
import com.galvemex.dataobjects.SxSystemOption;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("serial")
public class Session extends com.galvemex.SxSession
{

	public static final int AppID = 1;
	public static final int NFC_ID = 25;
	public static final String SynchroniseComplete = "com.elsalix.SynchroniseComplete";
	public static final String JobListRefresh = "com.elsalix.RefreshJobList";
    public static final String AUTO_SYNCH = "AutoSynchAction_DA";
    public static final String SYNCH_NOW = "SynchAction_DA";


	/**
	 * Static, so one current item is shared by every screen until setCurrentItem replaces it; it
	 * is not written to the saved Bundle.
	 */
	private static SxProcessItem mCurrentItem;

	/**
	 * Saved and restored with the Bundle, so the GPS prompt is not shown again after an activity
	 * is rebuilt.
	 */
	private static boolean mEnableGPSAsked = false;

	
	public static SxJob getCurrentJob()
	{
		return mCurrentJob;
	}
	
	/**
	 * Rebuilds the whole file on each call from the in-memory job list, so a later call overwrites
	 * what an earlier one wrote. Nothing is written when the job list is null, which leaves the
	 * previous file in place.
	 */
	public static void createJsonFile(ArrayList<Integer> completedJobsToIgnore)
	{
		if(getJobLists() != null)
		{
			ArrayList<SxJob> jobList = new ArrayList<SxJob>();
			ArrayList<SxProcessItem> itemList = new ArrayList<SxProcessItem>();
			ArrayList<SxImage> imageList = new ArrayList<SxImage>();
			ArrayList<SxChecklistQuestion> checklistQuestionList = new ArrayList<SxChecklistQuestion>();
			
			for(SxJob job : getJobLists())
			{
				// Completed jobs whose id is in the ignore list are left out, while incomplete
				// jobs are sent even when their id is listed. A null list ignores nothing.
				if ((job.getIsJobComplete() && completedJobsToIgnore != null && completedJobsToIgnore.contains(job.getSyrinxMbwId())))
					continue;

                // Only jobs in mode "M" are sent, and their items, questions and images are only
                // read from these jobs.
                if(!job.getMode().equals("M"))
                    continue;

                jobList.add(job);
				
				for(SxProcessItem item : job.getItems())
				{
                    // Any unsynced item is forced to mode "M" before filtering, so it is always
                    // sent whatever mode it had.
                    if(!item.getIsSynced())
                        item.setMode("M");

                    if(wsVersion != null && Integer.parseInt(wsVersion.replace(".", "")) >= 4370)
                    {
                        if(job.getIsJobComplete())
                            item.setMode("C");
                    }

					if(!item.getMode().equals("M") && !item.getMode().equals("C"))
						continue;

					itemList.add(item);
				}
				
				for(SxChecklistQuestion jcq : job.getChecklistQuestions())
				{
					// Only questions in mode "M" or "D" are sent.
					if(!jcq.getMode().equals("M") && !jcq.getMode().equals("D"))
						continue;

					checklistQuestionList.add(jcq);
				}
				
				for(SxImage image : job.getImages())
				{
					// Images in mode "A" are sent only when their file type id is 1, while images
					// in mode "D" are sent whatever their type.
					if((image.getMode().equals("A") && image.getFileTypeId() == 1) || image.getMode().equals("D"))
						imageList.add(image);
				}
			}
			
			SxReturnSynchDAWorkItemsModel model = new SxReturnSynchDAWorkItemsModel();
			model.Jobs = jobList;
			model.ProcessItems = itemList;
			model.JobImages = imageList;
			model.JobChecklistQuestions = checklistQuestionList;
			
			Gson gson = new GsonBuilder().create();
			String gsonJson = gson.toJson(model);
			
			// No job to send leaves the file empty, so an empty file means no unsynched changes.
			mJsonData.saveJsonDataToFile(jobList.isEmpty() ? "" : gsonJson);
		}	
	}

	/**
	 * Gets the lorry colour from the job task type
	 * @param job
	 * @return int - Colour Id
	 */
	public static int getJobLorryColourId(SxJob job) {

		// The job's own back colour wins when it parses. Otherwise the task type picks a colour
		// resource, and any type not listed falls back to white.
		Sx.JobType taskTypeId = job.getTaskType();

		//If there is a predefined colour code then use that
		if(!Sx.IsNullorEmpty(job.getTaskBackColour()) && isValidColour(job.getTaskBackColour())) {
			return Color.parseColor(job.getTaskBackColour());
		}
		else {
			if(taskTypeId == Sx.JobType.OFF_HIRE_COLLECTION || taskTypeId == Sx.JobType.SITE_MOVEMENT_COLLECT || taskTypeId == Sx.JobType.CSJ_COLLECT) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_collection);
			}
			if(taskTypeId == Sx.JobType.HIRE_CONTRACT_DELIVERY || taskTypeId == Sx.JobType.HIRE_DELIVERY
					|| taskTypeId == Sx.JobType.SITE_MOVEMENT_DELIVER || taskTypeId == Sx.JobType.ADVICE_NOTE
					|| taskTypeId == Sx.JobType.CSJ_DELIVER) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_delivery);
			}
			if(taskTypeId == Sx.JobType.DEPOT_TRANSFER_OUT || taskTypeId == Sx.JobType.DEPOT_TRANSFER_IN) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_depot_transfer);
			}
			if(taskTypeId == Sx.JobType.HIRE_EXCHANGE) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_exchange);
			}
			if(taskTypeId == Sx.JobType.MISC) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_misc);
			}
			if(taskTypeId == Sx.JobType.LOAD_FOR_DELIVERY) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_load_for_delivery);
			}
			if(taskTypeId == Sx.JobType.UNLOAD_FOR_COLLECTION) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_unload_from_collection);
			}
			if(taskTypeId == Sx.JobType.CONTRACT_SERVICE_NOTE) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_contract_service_note);
			}
			if(taskTypeId == Sx.JobType.VEHICLE_CHECK) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_vehicle_check);
			}
			if(taskTypeId == Sx.JobType.PURCH_ORDER_COLLECTION){
				return Sx.getContext().getResources().getColor(R.color.jobtype_purchase_order_coll);
			}
		}
		return Sx.getContext().getResources().getColor(R.color.white);
	}

	/**
	 * Same choice as getJobLorryColourId but for text: the job's fore colour when it parses, else
	 * a text colour per task type group, with black for unlisted types.
	 */
	public static int getJobTextColourId(SxJob job) {

		Sx.JobType taskTypeId = job.getTaskType();

		//If there is a predefined colour code then use that
		if(!Sx.IsNullorEmpty(job.getTaskForeColour()) && isValidColour(job.getTaskForeColour())) {
			return Color.parseColor(job.getTaskForeColour());
		}
		else {
			if(taskTypeId == Sx.JobType.OFF_HIRE_COLLECTION || taskTypeId == Sx.JobType.SITE_MOVEMENT_COLLECT || taskTypeId == Sx.JobType.CSJ_COLLECT) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_collection_text);
			}
			if(taskTypeId == Sx.JobType.HIRE_CONTRACT_DELIVERY || taskTypeId == Sx.JobType.HIRE_DELIVERY
					|| taskTypeId == Sx.JobType.SITE_MOVEMENT_DELIVER || taskTypeId == Sx.JobType.ADVICE_NOTE
					|| taskTypeId == Sx.JobType.CSJ_DELIVER) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_delivery_text);
			}
			if(taskTypeId == Sx.JobType.DEPOT_TRANSFER_OUT || taskTypeId == Sx.JobType.DEPOT_TRANSFER_IN) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_depot_transfer_text);
			}
			if(taskTypeId == Sx.JobType.HIRE_EXCHANGE) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_exchange_text);
			}
			if(taskTypeId == Sx.JobType.MISC) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_misc_text);
			}
			if(taskTypeId == Sx.JobType.LOAD_FOR_DELIVERY) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_lfd_text);
			}
			if(taskTypeId == Sx.JobType.UNLOAD_FOR_COLLECTION) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_ufc_text);
			}
			if(taskTypeId == Sx.JobType.CONTRACT_SERVICE_NOTE) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_csn_text);
			}
			if(taskTypeId == Sx.JobType.VEHICLE_CHECK) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_vehicle_check_text);
			}
			if(taskTypeId == Sx.JobType.PURCH_ORDER_COLLECTION) {
				return Sx.getContext().getResources().getColor(R.color.jobtype_purchase_order_coll_text);
			}
		}

		return Sx.getContext().getResources().getColor(R.color.black);
	}

	/**
	 * Get the visibilty of the incoming arrow visibility
	 * @param TaskTypeId
	 * @return View.VISIBLE or View.GONE
	 */
	public static int getJobIncomingArrowVisibility(int TaskTypeId) {
		// Uses raw task type ids rather than Sx.JobType. Id 8 also appears in the outgoing list,
		// so both arrows show for it.
		if(TaskTypeId == 6 || TaskTypeId == 12 || TaskTypeId == 15 || TaskTypeId == 10 || TaskTypeId == 8 || TaskTypeId == 21 || TaskTypeId == 28) {
			return View.VISIBLE;
		}
		return View.GONE;
	}

	/**
	 * Get the visibilty of the outgoing arrow visibility
	 * @param TaskTypeId
	 * @return View.VISIBLE or View.GONE
	 */
	public static int getJobOutgoingArrowVisibility(int TaskTypeId) {
		// Any id not in this list, including the ones that only show the incoming arrow, gets
		// View.GONE.
		if(TaskTypeId == 5 || TaskTypeId == 7 || TaskTypeId == 13 || TaskTypeId == 14 ||
				TaskTypeId == 16 || TaskTypeId == 9 || TaskTypeId == 8 || TaskTypeId == 20 || TaskTypeId == 18) {
			return View.VISIBLE;
		}
		return View.GONE;
	}

	/**
	 * Parse the colour tryinh to workout if the colour is valid
	 * @param taskColour
	 * @return boolean - Valid Colour
	 */
	private static boolean isValidColour(String taskColour) {
		// Color.parseColor throws IllegalArgumentException for text it cannot read, so "#FF0000"
		// returns true while "FF00" returns false. Catching Exception also turns a null string
		// into false.
		try {
			Color.parseColor(taskColour);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Searches only the current job's items and returns the first one whose id matches, or null
	 * when none does.
	 */
	public static SxProcessItem getJobItem(int id)
	{
		SxProcessItem currentItem = null;
		
		for(SxProcessItem item: getCurrentJob().getItems())
		{
			if (item.get_id() == id)
			{
				currentItem = item;
				break;
			}
		}
		
		return currentItem;
	}

	public static SxProcessItem getCurrentItem() {
		return mCurrentItem;
	}

	public static void setCurrentItem(SxProcessItem item) {
		mCurrentItem = item;
	}

	public static void setDownloadedChecklistQuestions(ArrayList<SxChecklistQuestion> checklistQuestions) {
		mChecklistQuestions = checklistQuestions;
	}

	public static void setCompletedChecklistQuestions(ArrayList<SxChecklistQuestion> completedChecklistQuestions) {
			mCompletedChecklistQuestions = completedChecklistQuestions;
	}

    /**
     * Creates an empty list the first time, so callers can add to the result without a null check.
     */
    public static ArrayList<SxChecklistQuestion> getDownloadedChecklistQuestions() {
        if(mChecklistQuestions == null)
            mChecklistQuestions = new ArrayList<SxChecklistQuestion>();

        return mChecklistQuestions;
    }

	/**
	 * Creates an empty list the first time, so callers never get null.
	 */
	public static ArrayList<SxImage> getDownloadedImages() {
        if(mDownloadedImages == null)
            mDownloadedImages = new ArrayList<SxImage>();

		return mDownloadedImages;
	}

	public static void setDownloadedImages(ArrayList<SxImage> photoData) {
		mDownloadedImages = photoData;
	}

	public static void setCompletedJobImages(ArrayList<SxImage> photoData) {
		mCompletedJobImages = photoData;
	}

	public static boolean getEnableGPSAsked() {
		return mEnableGPSAsked;
	}

	public static void setEnableGPSAsked(boolean isGPSAsked) {
		mEnableGPSAsked = isGPSAsked;
	}

	/**
	 * Option names must match exactly: item type 3 matches only "Mobile Item Status: 3". When two
	 * options share an id, the later one's value replaces the earlier one. The result is empty
	 * when nothing matches.
	 */
	public static HashMap<Integer, String> getItemStatusValues(int ItemType) {

		HashMap<Integer, String> returnMap = new HashMap<Integer, String>();
		for(SxSystemOption systemOption : SxOpt.getSystemOptions())
		{
			// The map is keyed by option id.
			if(systemOption.getName().equals("Mobile Item Status: " + ItemType))
			{
				returnMap.put(systemOption.getId(), systemOption.getValue());
			}
		}

		return returnMap;
	}
	
	public static HashMap<Integer, String> getJobStatusValues(int JobType) {

		HashMap<Integer, String> returnMap = new HashMap<Integer, String>();
		for(SxSystemOption systemOption : SxOpt.getSystemOptions())
		{
			if(systemOption.getName().equals("Mobile Job Status: " + JobType))
			{
				returnMap.put(systemOption.getId(), systemOption.getValue());
			}
		}

		return returnMap;
	}

	/**
	 * Checks options of every job type, because it uses contains with the prefix and no type
	 * number. It returns true at the first option whose id matches and whose allowable value is
	 * "1".
	 */
	public static boolean getJobStatusIsError(int JobStatusID)
	{
		for(SxSystemOption systemOption : SxOpt.getSystemOptions())
		{
			if(systemOption.getName().contains("Mobile Job Status: ") &&
					(systemOption.getId() == JobStatusID) && (systemOption.getAllowable().equals("1")))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks only for an incomplete vehicle check job. A vehicle id of 0 or no job list always
	 * gives false.
	 */
	public static boolean doesVosaJobExistForVehicle(int vehSkiId) {
		if(vehSkiId == 0 || getJobLists() == null) return false;

		for(int i = 0; i<getJobLists().size(); i++) {

			SxJob job = getJobLists().get(i);
			if(job.getTaskType() == Sx.JobType.VEHICLE_CHECK && job.getVehicleSkiId() == vehSkiId && !job.getIsJobComplete()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVehicleCheckPassed(int vehSkiId) {
		// Starts from passed: no vehicle id, no job list or no completed check for this vehicle
		// all give true.
		if(vehSkiId == 0 || getJobLists() == null) return true;

		for(int i = 0; i < getJobLists().size(); i++) {
			SxJob job = getJobLists().get(i);
			if(job.getTaskType() == Sx.JobType.VEHICLE_CHECK && job.getVehicleSkiId() == vehSkiId && job.getIsJobComplete()) {
				// A status of 0 skips the status lookup. Any other status that is flagged as an
				// error fails the check at once.
				if(job.getJobStatus() != 0 && getJobStatusIsError(job.getJobStatus()))
					return false;
				else {
					// With no error status, the check still fails when any question's selected
					// answer is marked as an error. Every completed check job for the vehicle is
					// tested, not just the first one.
					for(SxChecklistQuestion question : job.getChecklistQuestions())
						for(SxChecklistAnswer answer : question.getAnswers()) {
							if(answer.getAnswerId() == question.getSelectedAnswerId() &&
									answer.getIsError()) {
								return false;
							}
						}
				}
			}
		}
		return true;
	}

    /**
     * The keys written here must match those read in recreateSessionVariables. The system options
     * are stored as a Serializable list so they come back together with the other values.
     */
    public static void addSessionVariablesToBundle(Bundle savedBundle)
    {
        savedBundle.putInt("JobListPosIndex", mJobListPosIndex);
        savedBundle.putInt("JobListPosOffset", mJobListPosOffset);
        savedBundle.putBoolean("LastSynchStatusFailed", mLastSynchStatusFailed);
        savedBundle.putBoolean("EnableGPSAsked", mEnableGPSAsked);
        savedBundle.putString("TempCameraImagePath", tempCameraImagePath);
        savedBundle.putInt("ActiveDialogs", mNumberOfActiveDialogs);
        savedBundle.putSerializable("SysOptions", SxOpt.getSystemOptions());
    }

    public static void recreateSessionVariables(Bundle savedBundle)
    {
        // The current job is only restored when the bundle holds "currentJobId". There is no
        // break, so when several jobs share the id the last one becomes current.
        if(savedBundle.containsKey("currentJobId"))
        {
            int savedJobId = savedBundle.getInt("currentJobId");

            for(SxJob job : mJobLists)
            {
                if(job.getSyrinxMbwId() == savedJobId)
                    Session.setCurrentJob(job);
            }
        }

        // Missing keys take the Bundle defaults: 0 for ints, false for booleans and null for
        // strings.
        mJobListPosIndex = savedBundle.getInt("JobListPosIndex");
        mJobListPosOffset = savedBundle.getInt("JobListPosOffset");
        mLastSynchStatusFailed = savedBundle.getBoolean("LastSynchStatusFailed");
        mEnableGPSAsked = savedBundle.getBoolean("EnableGPSAsked");
        tempCameraImagePath = savedBundle.getString("TempCameraImagePath");
        mNumberOfActiveDialogs = savedBundle.getInt("ActiveDialogs");
        // The unchecked cast relies on addSessionVariablesToBundle having stored an ArrayList of
        // SxSystemOption under this key.
        SxOpt.setSystemOptions((ArrayList<SxSystemOption>)savedBundle.getSerializable("SysOptions"));
    }

}
