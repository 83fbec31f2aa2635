/*
 * Keeps app-wide session state in static fields: the context, loaded and completed jobs,
 * downloaded images, checklist questions, process items, email contacts and the queue of photos
 * being uploaded. Jobs stored by setJobLists feed setCurrentJob by id, getJobIds and
 * createJsonPhotoFile, which numbers the unsynched images and saves them as JSON through
 * mJsonPhoto. Most list getters create an empty list on first use, while the matching setters keep
 * the given reference as is.
 */
package com.galvemex;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxEmailContact;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxPhotoListObject;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxReturnModel;
import com.galvemex.dataobjects.SxUnsynchedPhotoList;

import java.util.ArrayList;

public class SxSession {
	public static SxNavManager navManager = null;
	public static Context context = null;
	public static Fragment currentFragment;
	public static int mNumberOfActiveDialogs;
	public static SxProcessItem currentUploadingProcItem = null;
	public static SxPhotoListObject currentUploadingProcItemPhoto = null;
	/**
	 * Entries get their ids from currentUploadingPhotoId in addCurrentlyUploadingPhoto, and
	 * clearUnsynchedPhotos resets the list and the counter together.
	 */
	public static ArrayList<SxPhotoListObject> currentlyUploadingPhotos = new ArrayList<SxPhotoListObject>();
	public static int currentUploadingPhotoId = 0;
	public static String tempCameraImagePath;
	public static boolean askToEnableGPS = true;
	public static boolean allowAutoSynch = true;
	
	protected static ArrayList<SxJob> mJobLists;
	protected static ArrayList<SxJob> mCompletedJobs;
	protected static ArrayList<SxImage> mDownloadedImages;
	protected static ArrayList<SxImage> mCompletedJobImages;
	protected static ArrayList<SxChecklistQuestion> mChecklistQuestions;
	protected static ArrayList<SxChecklistQuestion> mCompletedChecklistQuestions;
	protected static ArrayList<SxProcessItem> mProcessItems;
	protected static ArrayList<SxEmailContact> mEmailContacts;
	protected static ArrayList<Integer> mJobIds;
	protected static SxJob mCurrentJob;
	protected static int mJobListPosIndex = 0;
	protected static int mJobListPosOffset = 0;
	protected static boolean mLastSynchStatusFailed = false;
	public static boolean isCompleted = false;
	
	public static String wsVersion = null;	
	
	public static SxDb mDb = null;
	
	public static SxJsonFile mJsonData = null;
	public static SxJsonFile mJsonPhoto = null;
	
	public static String mJsonDataFileName = "JsonOutput.DAT";
	public static String mJsonPhotoFileName = "JsonUnsychedPhotos.DAT";
	
	protected static boolean mSignatureAlertShown = false;

	
	public static void setContext(Context currentContext)
	{
		context = currentContext;
		
		// Both copies are needed: CheckWebServiceReturnModel reads the field here, while SxPref
		// reads preferences through Sx.getContext.
		Sx.setContext(currentContext);
	}

	//Add the login SessionId parameter to the json passed
	//in by the activity
	public static String appendSessionId(String currentJsonOutput) {
		String result;
		String rest;
		
		// currentJsonOutput must not be null and is expected to start with "{". With SessionId
		// abc, {"A":1} becomes {"SessionId":"abc","A":1}. {} becomes {"SessionId":"abc"} because
		// no comma goes before the closing brace, and an empty string gives the same result.
		if (!currentJsonOutput.matches("")) {
			//Remove first "{"
			rest = currentJsonOutput.substring(1);
		
			//Add SessionId and remaining json data, with no comma before an empty object's "}"
			result = "{\"SessionId\":\"" + SxPref.getStringPref("SessionId") + "\"" + (rest.trim().startsWith("}") ? "" : ",") + rest; 
		}
		else {
			//No other Json Data so just return SessionId
			result = "{\"SessionId\":\"" + SxPref.getStringPref("SessionId") + "\"}";
		}
		
		return result;
	}
	
	/**
	 * Every image of every job has its unsynched id reset to 0. Then only mode A images with file
	 * type 2 and all mode D images get ids counted from 1 and join the list, so images A/2, A/1
	 * and D get 1, 0 and 2. Nothing is written while the job list is null.
	 */
	public static void createJsonPhotoFile() {
		//Create the unsynched photo data
		if (SxSession.getJobLists() != null) {
			//Create a copy of all unsynched photos
			ArrayList<SxImage> unsynchedImageList = new ArrayList<SxImage>();
			
			//Give each unsynched photo an ImageId.
			//Unsynched photo count starts at 1
			int i = 1;
			
			for (SxJob j : SxSession.getJobLists()) {
				for (SxImage sxi : j.getImages()) {
					//Clear Image Id
					sxi.setUnsynchedImageId(0);
					
					//Only add A images with file type 2 and all D images
					if ((sxi.getMode().equals("A") && sxi.getFileTypeId() == 2)
							|| sxi.getMode().equals("D")) 
					{
						//Assign ImageId for each modifed / deleted photo
						sxi.setUnsynchedImageId(i);
					
						// The list holds the same image objects as the jobs, so the ids set here
						// stay on the job images.
						unsynchedImageList.add(sxi);
					
						i++;
					}
					
				}
			}
			
			//Wrap the list in the root SxUnsynchedPhotoList object
			SxUnsynchedPhotoList unsynchedPhotoList = new SxUnsynchedPhotoList();
			unsynchedPhotoList.ImageList = unsynchedImageList;
			
			String gsonJson = new Gson().toJson(unsynchedPhotoList);
			
			mJsonPhoto.saveJsonDataToFile(gsonJson);
				
		}
	}	
	

	/**
	 * Returns the live session list itself, or null until setJobLists receives a non-null list.
	 */
	public static ArrayList<SxJob> getJobLists() {
		return mJobLists;
	}

	/**
	 * The previous list object is cleared before being replaced, unless it is the list passed in.
	 * Any other reference obtained earlier from getJobLists therefore becomes empty. A non-null
	 * argument is stored as a copy.
	 */
	public static void setJobLists(ArrayList<SxJob> jobLists) {
		//Need to create a copy of passed in list
		
		if (jobLists == null)
			mJobLists = jobLists;
		else {
			// If the same list is passed back, clearing it first would empty the source before the
			// copy and leave the session with no jobs.
			if (mJobLists != null && mJobLists != jobLists)
				mJobLists.clear();
			
			// The copy is shallow, so the job objects are shared with the caller's list.
			mJobLists = new ArrayList<SxJob>(jobLists);
		}
	}
	
	public static ArrayList<SxJob> getCompletedJobs() {
		return mCompletedJobs;
	}
	
	/**
	 * completedJobs must not be null, since the copy constructor cannot copy a null list.
	 */
	public static void setCompletedJobs(ArrayList<SxJob> completedJobs) {
		mCompletedJobs = new ArrayList<SxJob>(completedJobs);
	}	

	public static ArrayList<SxImage> getDownloadedImages() {
		// Lazily creates an empty list, so this getter never returns null. The other lazy getters
		// below work the same way.
		if (mDownloadedImages == null)
			mDownloadedImages = new ArrayList<SxImage>();
		
		return mDownloadedImages;
	}	
	
	public static ArrayList<SxImage> getCompletedJobImages() {
		if (mCompletedJobImages == null)
			mCompletedJobImages = new ArrayList<SxImage>();
		
		return mCompletedJobImages;
	}		

	public static void setDownloadedImages(ArrayList<SxImage> photoData) {
		// Stores the reference without copying. Passing null makes the next get create a fresh
		// empty list.
		mDownloadedImages = photoData;
	}	

	public static ArrayList<SxChecklistQuestion> getDownloadedChecklistQuestions() {
		if (mChecklistQuestions == null)
			mChecklistQuestions = new ArrayList<SxChecklistQuestion>();
		
		return mChecklistQuestions;
	}
	
	public static ArrayList<SxChecklistQuestion> getCompletedChecklistQuestions() {
		if (mCompletedChecklistQuestions == null)
			mCompletedChecklistQuestions = new ArrayList<SxChecklistQuestion>();
		
		return mCompletedChecklistQuestions;
	}	

	public static void setDownloadedChecklistQuestions(ArrayList<SxChecklistQuestion> checklistQuestions) {
		mChecklistQuestions = checklistQuestions;
	}
	
	public static void setEmailContacts(ArrayList<SxEmailContact> Contacts) {
		mEmailContacts = Contacts;
	}

	public static ArrayList<SxEmailContact> getEmailContacts() {
		
		if (mEmailContacts == null )
			mEmailContacts = new ArrayList<SxEmailContact>();
		
		return mEmailContacts;
	}

	public static SxJob getCurrentJob() {
		return mCurrentJob;
	}

	public static void setCurrentJob(SxJob job) {
		mCurrentJob = job;
	}	
	
	public static boolean setCurrentJob(int JobId) {
		boolean foundJob = false;
		
		// Requires a non-null job list. Matches on getSyrinxMbwId and stops at the first match.
		// When none matches, the current job is left as it was and false is returned.
		for (SxJob j : getJobLists()) {
			if (j.getSyrinxMbwId() == JobId) {
				setCurrentJob(j);
				foundJob = true;
				break;
			}
		}
		
		return foundJob;
	}
	
	public static ArrayList<Integer> getJobIds() {
		// Builds a new list in job order, so changing it does not touch the session. It is empty
		// when no jobs are loaded.
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		if (mJobLists != null) {
			for (SxJob sxJob : mJobLists) {
				ret.add(sxJob.getSyrinxMbwId());
			}
		}
		return ret;
	}
	
	public static String getSignatureFileName() {
		if (SxSession.getCurrentJob() != null) {		
			// A current job with id 42 gives 42_signature.png. Without a current job, the shared
			// name signature.png is used.
			return Integer.toString(SxSession.getCurrentJob().getSyrinxMbwId()) + "_signature.png";
		} else {
			return "signature.png";
		}
	}	
	
	public static boolean getSignatureAlertShown() {
		return mSignatureAlertShown;
	}
	
	public static void setSignatureAlertShown(boolean signatureAlertShown) {
		mSignatureAlertShown = signatureAlertShown;
	}
	
	public static boolean CheckWebServiceReturnModel(Object returnModel) {
		return CheckWebServiceReturnModel(returnModel, true);
	}
	
	/**
	 * Checks run in order: a null model, then RTE, then ErrorMessage. At most one alert is shown,
	 * and it reports the first problem found. A non-null returnModel must be an SxReturnModel for
	 * the casts to succeed. Returns true only when every check passes.
	 */
	public static boolean CheckWebServiceReturnModel(Object returnModel, boolean showError) {
		boolean ret = false;
		
		if (returnModel == null) {
			if (showError)
				SxDialog.showErrorAlert(context.getString(R.string.lib_Alert_GenericWebServiceError));
		}
		else if (!Sx.IsNullorEmpty(((SxReturnModel) returnModel).RTE)) {
			if (showError)
				SxDialog.showErrorAlert(((SxReturnModel) returnModel).RTE);
		}
		else if (!Sx.IsNullorEmpty(((SxReturnModel) returnModel).ErrorMessage)){
			if (showError)
				SxDialog.showErrorAlert(((SxReturnModel) returnModel).ErrorMessage);
		}
		else {
			ret = true;
		}
				
		return ret;
	}
	
	public static boolean getLastSynchStatusFailed() {
		return mLastSynchStatusFailed;
	}
	
	public static void setLastSynchStatusFailed(boolean failed) {
		mLastSynchStatusFailed = failed;
	}
	
	public static int getJobListIndex() {
		return mJobListPosIndex;		
	}
	
	public static void setJobListIndex(int index) {
		mJobListPosIndex = index;
	}
	
	public static int getJobListOffset() {
		return mJobListPosOffset;		
	}
	
	public static void setJobListOffset(int offset) {
		mJobListPosOffset = offset;
	}
	
	public static void setDownloadedItems(ArrayList<SxProcessItem> processItems) {
		mProcessItems = processItems;
	}	
	
	public static ArrayList<SxProcessItem> getDownloadedItems() {
		if (mProcessItems == null)
			mProcessItems = new ArrayList<SxProcessItem>();
		
		return mProcessItems;
	}
	
	public static void addCurrentlyUploadingPhoto(SxPhotoListObject photo) {
		
		if (currentlyUploadingPhotos == null) {
			currentlyUploadingPhotos = new ArrayList<SxPhotoListObject>();
		}
		
		//Need a unique Id for each photo
		photo.id = currentUploadingPhotoId;
		currentlyUploadingPhotos.add(photo);
		// Incremented after use, so the first photo after a reset gets id 0, the next 1, and so
		// on.
		currentUploadingPhotoId ++;
	}

	//Clear the uploading photo list ONLY if
	//there are no actual in-progress uploads.
	public static void clearUnsynchedPhotos(int sizeAtTimeOfClear) {
		
		boolean hasUploadingPhotos = false;
		
		if (currentlyUploadingPhotos != null) {
			for(SxPhotoListObject plo : currentlyUploadingPhotos) {
				
				//Loop through list and check if one is still
				//in-progress.
				if (plo.uploading) {
					hasUploadingPhotos = true;
				}
			}
		}
		// One entry still marked uploading keeps the whole list, finished entries included. Once
		// none is uploading, the list is emptied and numbering restarts at 0.
		if (!hasUploadingPhotos) {
			//none are still uploading so clear list
			currentlyUploadingPhotos.clear();
			currentUploadingPhotoId = 0;
		}
	}
}
