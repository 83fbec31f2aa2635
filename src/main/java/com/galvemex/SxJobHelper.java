package com.galvemex;

import com.google.gson.Gson;
import com.galvemex.adapters.SxPhotoListAdapter;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxMarkAcknowledgeModel;
import com.galvemex.dataobjects.SxMarkEnrouteModel;
import com.galvemex.dataobjects.SxMarkStartModel;
import com.galvemex.dataobjects.SxPhotoListObject;
import com.galvemex.dataobjects.SxReturnMarkStartedModel;
import com.galvemex.dataobjects.SxReturnModel;
import com.galvemex.dataobjects.SxReturnSynchPhotoModel;
import com.galvemex.dataobjects.SxSynchPhotoModel;
import com.galvemex.dataobjects.SxUnsynchedPhotoList;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxPhotoServiceListener;
import com.galvemex.interfaces.SxProgressListener;
import com.galvemex.interfaces.SxServiceListener;
import com.galvemex.services.SxCallWebMethod;
import com.galvemex.services.SxGPS;
import com.galvemex.services.SxUploadFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the state of one upload at a time in static fields, because each upload reports back
 * through a fresh instance (see UploadFile). Starting a second upload or batch before the first
 * finishes overwrites the adapter, list, listeners and batch position.
 */
public class SxJobHelper implements SxPhotoServiceListener
{
	private static int mAppId;
	private static SxServiceListener mServiceListener;
	private static SxProgressListener mProgListener;
	private static SxPhotoListAdapter mAdapter;
	private static ArrayList<SxPhotoListObject> mImageList;

	private static ArrayList<SxPhotoListObject> mPhotoList;
	private static int currentlyProcessedPhoto = 0;

	/**
	 * Mark the job as being acknowledged, this will set the job object to being acknowledged and send a background service call to the server
	 * @param job   The job object to set as acknowledged
	 * @param listener   The service listener to listen for when the background service call is complete
	 * @param db   The SxDb to use for the web service call
	 * @param appId   The application Id to used for web service call
	 */
	public static void MarkAsAcknowledged(SxJob job, SxServiceListener listener, SxDb db, int appId)
	{
		Double lat = null;
		Double lng = null;
		// Sends only when the job has no acknowledge time yet, the "Notify Open/Start" option is
		// on and there is a network. Otherwise the job is left unchanged, so an offline
		// acknowledge is not recorded locally.
		if (Sx.IsNullorEmpty(job.getAckDateTime()))
			if (SxOpt.getSystemOptionBoolValue("Notify Open/Start"))
				if (Sx.hasNetworkConnection())
				{
					SxGPS gps = new SxGPS();
					if (gps.canGetLocation())
					{
						lat = gps.getLatitude();
						lng = gps.getLongitude();
					}
					SxMarkAcknowledgeModel mka = new SxMarkAcknowledgeModel();
					mka.DateAndTime = SxFormat.getCurrentDateAndTime();

					// Without a GPS fix the coordinates are left unset on the model and are copied
					// that way onto the job below.
					if (lat != null)
						mka.Latitude = String.valueOf(lat);
					if (lng != null)
						mka.Longitude = String.valueOf(lng);
					mka.SessionId = SxPref.getStringPref("SessionId");
					mka.MbwId = job.getSyrinxMbwId();
					SxCallWebMethod wsCall = new SxCallWebMethod(listener, SxReturnModel.class, db, "MarkAsAcknowledged", appId, "MarkAcknowledge");
					Gson gson = new Gson();
					String data = gson.toJson(mka);
					wsCall.execute(data);

					// The job is updated straight after the call is started, without waiting for
					// the listener's result.
					job.setAckDateTime(mka.DateAndTime);
					job.setAckLong(mka.Longitude);
					job.setAckLat(mka.Latitude);
				}
	}

	/**
	 * Mark the job as being started, this will set the job object to being started/not started and send a background service call to the server,
	 * this will return false if the GPS is disabled and the user is asked to enable it
	 * @param job   The job object to set as started
	 * @param listener   The service listener to listen for when the background service call is complete
	 * @param db   The SxDb to use for the web service call
	 * @param appId   The application Id to used for web service call
	 * @param set   Set to true to start the job, false to clear the start
	 * @param showGpsAlert   Set to true the enable to user to enable the GPS through a modal window if the GPS is disabled
	 * @param loadingMsg   The loading msg to display in the loading modal window
	 */
	public static boolean MarkAsStarted(SxJob job, SxServiceListener listener, SxDialogListener dialogListener, SxDb db, int appId, boolean set, boolean showGpsAlert, String loadingMsg)
	{
		// This loading dialog is closed here only on the GPS-prompt return. On every other path it
		// stays open for the caller or listener to close.
		SxDialog.showLoading(loadingMsg);
		Double lat = null;
		Double lng = null;

		if (set)
		{
			SxGPS gps = new SxGPS();
			if (gps.canGetLocation())
			{
				lat = gps.getLatitude();
				lng = gps.getLongitude();
			}
			else
			{
				// With showGpsAlert false the job is still started, with blank coordinates.
				if (showGpsAlert)
				{
					SxDialog.showAlert(Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsHeader),
		        			Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsMsg),
		        			Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsNeg),
		        			Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsPos),
		        			dialogListener, "StartGPS");
					SxDialog.cancelLoading();
					return false;
				}
			}
		}
		
		// Clearing a start is always sent when online. Setting one is sent only when the "Notify
		// Open/Start" option is on.
		if ((set && SxOpt.getSystemOptionBoolValue("Notify Open/Start")) || (!set))
			if (Sx.hasNetworkConnection())
			{
				SxMarkStartModel mkStart = new SxMarkStartModel();
				mkStart.DateAndTime = SxFormat.getCurrentDateAndTime();
				if (lat != null)
					mkStart.Latitude = String.valueOf(lat);
				if (lng != null)
					mkStart.Longitude = String.valueOf(lng);
				mkStart.MbwId = job.getSyrinxMbwId();
				mkStart.SessionId = SxPref.getStringPref("SessionId");
				mkStart.Set = set;
				SxCallWebMethod wsCall = new SxCallWebMethod(listener, SxReturnMarkStartedModel.class, db, "MarkAsStarted", appId, "MarkStarted");
				Gson gson = new Gson();
				String data = gson.toJson(mkStart);

				wsCall.execute(data);
			}
		// The job is updated whether or not the call was sent, so an offline start is kept locally
		// but never reaches the server from here.
		if (set)
		{
			// This takes a fresh timestamp, which may differ from the one sent to the server.
			job.setStartDateTime(SxFormat.getCurrentDateAndTime());			
			if (lng == null)
				job.setStartLong("");			
			else
				job.setStartLong(String.valueOf(lng));
			if (lat == null)
				job.setStartLat("");
			else
				job.setStartLat(String.valueOf(lat));
		}
		else
		{
			job.setStartDateTime("");		
			job.setStartLong("");		
			job.setStartLat("");
		}
		
		return true;
	}

	/**
	 * Mark the job as being En-Route, this will set the job object to being En-Route and send a background service call to the server,
	 * this will return false if the GPS is disabled and the user is asked to enable it
	 * @param job   The job object to set as en-route
	 * @param listener   The service listener to listen for when the background service call is complete
	 * @param db   The SxDb to use for the web service call
	 * @param appId   The application Id to used for web service call
	 * @param set   Set to true to mark the job as en-route, false to clear it
	 * @param showGpsAlert   Set to true the enable to user to enable the GPS through a modal window if the GPS is disabled
	 * @param loadingMsg   The loading msg to display in the loading modal window
	 */
	public static boolean MarkAsEnroute(SxJob job, SxServiceListener listener, SxDialogListener dialogListener, SxDb db, int appId, boolean set, boolean showGpsAlert, String loadingMsg)
	{
		// Mirrors MarkAsStarted, including the "Notify Open/Start" option check. The loading
		// dialog is closed here only on the GPS-prompt return.
		SxDialog.showLoading(loadingMsg);
		Double lat = null;
		Double lng = null;

		if (set)
		{
			SxGPS gps = new SxGPS();
			if (gps.canGetLocation())
			{
				lat = gps.getLatitude();
				lng = gps.getLongitude();
			}
			else
			{
				if (showGpsAlert)
				{
					SxDialog.showAlert(Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsHeader),
		        			Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsMsg),
		        			Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsNeg),
		        			Sx.getContext().getResources().getString(R.string.lib_Alert_GPS_SettingsPos),
		        			dialogListener, "EnrouteGPS");
					SxDialog.cancelLoading();
					return false;
				}
			}
		}

		if ((set && SxOpt.getSystemOptionBoolValue("Notify Open/Start")) || (!set))
			if (Sx.hasNetworkConnection())
			{
				SxMarkEnrouteModel mkEnroute = new SxMarkEnrouteModel();
				mkEnroute.DateAndTime = SxFormat.getCurrentDateAndTime();
				if (lat != null)
					mkEnroute.Latitude = String.valueOf(lat);
				if (lng != null)
					mkEnroute.Longitude = String.valueOf(lng);
				mkEnroute.MbwId = job.getSyrinxMbwId();
				mkEnroute.SessionId = SxPref.getStringPref("SessionId");
				mkEnroute.Set = set;
				SxCallWebMethod wsCall = new SxCallWebMethod(listener, SxReturnModel.class, db, "MarkEnRoute", appId, "MarkEnRoute");
				Gson gson = new Gson();
				String data = gson.toJson(mkEnroute);

				wsCall.execute(data);
			}
		// The job is updated whether or not the call was sent.
		if (set)
		{
		    job.setEnrouteDT(SxFormat.getCurrentDateAndTime());
			
			if (lng == null)
				job.setEnrouteLong("");
			else
				job.setEnrouteLong(String.valueOf(lng));
			
			if (lat == null)
				job.setEnrouteLat("");			
			else
				job.setEnrouteLat(String.valueOf(lat));
		}
		else
		{
    		job.setEnrouteDT("");	
			job.setEnrouteLong("");			
			job.setEnrouteLat("");
		}
		
		return true;
	}
	
	/**
	 * Upload a file to the server
	 * @param photo   The photo object to upload
	 * @param multiUpload   Determines if this photo is being uploaded by itself or as part of a group call to add unsynched photos to the server (Used for setting dialogs)
	 * @param sListener   The service listener to listen for when the file upload is complete
	 * @param pListener   The progress listener to listen for any progress from the file upload
	 * @param adapter   The photo list adapter to use for notifying of any changes to photos as a result of the file upload
	 * @param imageList   The list of images to use to setting of any changes to photos as a result of the file upload
	 * @param appId   The application Id to used for web service call
	 */
	public static void UploadFile(SxPhotoListObject photo, boolean multiUpload, SxServiceListener sListener, SxProgressListener pListener, SxPhotoListAdapter adapter, ArrayList<SxPhotoListObject> imageList, int appId)
	{
		// Saved statically so the callback instance created below can reach them when the upload
		// finishes.
		mAdapter = adapter;
		mImageList = imageList;
		mAppId = appId;
		mServiceListener = sListener;

		// Only photos in mode "A" are uploaded. A successful upload sets the mode to "", so a
		// photo is not sent twice. In a batch the next photo is taken instead.
		if (!photo.image.getMode().equals("A"))
		{
			photo.uploading = false;
			if (multiUpload)
			{
				currentlyProcessedPhoto++;
				UploadNextPhoto(mAppId);
			}
			else
				SxDialog.cancelLoading();
			return;
		}

		File file = null;
		// The details hold either a URL or a local path. A path that is not an existing file is
		// also tried as a URL.
		if (photo.image.getDetails().startsWith("http"))
			file = SxImg.createImageFileFromURL(photo.image.getDetails());
		else
		{
			file = new File(photo.image.getDetails());
			if (!file.isFile())
				file = SxImg.createImageFileFromURL(photo.image.getDetails());
		}

		SxSynchPhotoModel sph = new SxSynchPhotoModel();
		sph.SessionId = SxPref.getStringPref("SessionId");
		sph.Image = photo.image;

		if (Sx.hasNetworkConnection())
		{
			// The call id decides what getResult does afterwards: "UploadFiles" moves the batch on
			// to the next photo, and "UploadFile" closes the dialog and notifies the listener.
			String call = multiUpload ? "UploadFiles" : "UploadFile";

			// This instance only receives the upload result. Everything it needs is in the static
			// fields.
			SxJobHelper jHelp = new SxJobHelper();

			SxUploadFile wsCall = new SxUploadFile(jHelp, pListener, file, photo.id, SxReturnSynchPhotoModel.class, SxSession.mDb, "UploadFile", appId, call);

			Gson gson = new Gson();
			String data = gson.toJson(sph);

			wsCall.execute(data);
		}
		else
		{
			// Offline: the photo is left unsynched and the photo file is rewritten. The listener
			// is told "UploadFile" even during a batch.
			photo.uploading = false;
			if ((mAdapter != null) && (mImageList != null))
				mAdapter.swapItems(mImageList);
			SxSession.createJsonPhotoFile();
			if (mServiceListener != null)
				mServiceListener.getResult(new SxReturnModel(), "UploadFile");
			SxDialog.cancelLoading();
			SxDialog.showErrorAlert("No network connection to upload photo");
		}

	}

	/**
	 * Helper method to upload all of the unsynched photos
	 * @param photoList   The list of photos to loop through and upload
	 * @param sListener   The service listener to listen for when the file upload is complete
	 * @param pListener   The progress listener to listen for any progress from the file upload
	 * @param adapter   The photo list adapter to use for notifying of any changes to photos as a result of the file upload
	 * @param appId   The application Id to used for web service call
	 */
	public static void UploadAllUnsynchedPhotos(ArrayList<SxPhotoListObject> photoList, SxServiceListener sListener, SxProgressListener pListener, SxPhotoListAdapter adapter, int appId)
	{
		// The same list is used both to walk the batch and to refresh the adapter.
		mPhotoList = photoList;
		mAdapter = adapter;
		mAppId = appId;
		mImageList = photoList;
		mProgListener = pListener;
		mServiceListener = sListener;

		SxDialog.showLoading("Uploading Unsynched Photos");
		// Resets the batch position, so calling this again mid-batch restarts from the first
		// photo.
		currentlyProcessedPhoto = 0;

		UploadNextPhoto(appId);
	}

	/**
	 * Uploads the next unsynched photo in the list, or finishes when none are left
	 * @param appId The application ID
	 */
	public static void UploadNextPhoto(int appId)
	{
		// Photos that already have an MbfID are skipped by recursion. Otherwise the batch moves on
		// only when that photo's upload result arrives.
		if (currentlyProcessedPhoto < mPhotoList.size())
		{
			if (mPhotoList.get(currentlyProcessedPhoto).image.getMbfID() == null)
			{
				SxPhotoListObject plo = mPhotoList.get(currentlyProcessedPhoto);
				plo.uploading = true;
				plo.progress = 0;
				SxSession.addCurrentlyUploadingPhoto(plo);
				UploadFile(plo, true, mServiceListener, mProgListener, mAdapter, mImageList, appId);
			}
			else
			{
				currentlyProcessedPhoto++;
				UploadNextPhoto(mAppId);
			}
		}
		else
		{
			// End of batch: closes the dialog, rewrites the photo file and notifies the listener
			// once with "UploadFiles".
			SxDialog.cancelLoading();
			SxSession.createJsonPhotoFile();
			if (mServiceListener != null)
				mServiceListener.getResult(new SxReturnModel(), "UploadFiles");
		}
	}

	/**
	 * Handles the result of a completed file upload
	 * @param result   The photo object which has been uploaded
	 * @param multiUpload     Are we uploading a group of photos or a single photo
	 */
	private void SynchPhotoResult(SxReturnSynchPhotoModel result, int photoId, boolean multiUpload)
	{
		// Success needs a result, an MbfId and an empty RTE. On any other outcome the photo only
		// stops showing as uploading and stays unsynched.
		if ((result != null) && (result.MbfId != null) && (Sx.IsNullorEmpty(result.RTE)))
		{
			SxSession.currentlyUploadingPhotos.get(photoId).image.setMbfID(result.MbfId);
			SxSession.currentlyUploadingPhotos.get(photoId).image.setMode("");
			SxSession.currentlyUploadingPhotos.get(photoId).uploading = false;

			if (SxSession.getJobLists() != null)
			{
				for (SxJob job : SxSession.getJobLists())
				{
					for (SxImage image : job.getImages())
					{
						// Images without an unsynched id (0) are matched by reference. Others are
						// matched by unsynched id, so copies of the same photo in other jobs are
						// updated too.
						if (((image.getUnsynchedImageId() == 0) && (image == SxSession.currentlyUploadingPhotos.get(photoId).image)) ||
				    	    ((image.getUnsynchedImageId() > 0) && (image.getUnsynchedImageId() == SxSession.currentlyUploadingPhotos.get(photoId).image.getUnsynchedImageId())))
						{
							image.setMbfID(result.MbfId);
							image.setMode("");
						}
					}
				}
			}

			// Removes the uploaded photo from the saved unsynched list. An empty file is left
			// alone. If several entries share the id, only the last one is removed.
			String data = SxSession.mJsonPhoto.getJsonData();
			if (!data.matches(""))
			{
				Gson gson = new Gson();
    	    	SxUnsynchedPhotoList list = gson.fromJson(data, SxUnsynchedPhotoList.class);
    			SxImage image = null;
    			for (SxImage img : list.ImageList)	
    		    	if (img.getUnsynchedImageId() == SxSession.currentlyUploadingPhotos.get(photoId).image.getUnsynchedImageId())
    		    	{
    		    		image = img;
    		    	}
    			if (image != null)
    				list.ImageList.remove(image);
    			
    			gson = new Gson();
    			data = gson.toJson(list);
    			SxSession.mJsonPhoto.saveJsonDataToFile(data);
			}
		}
		else
			SxSession.currentlyUploadingPhotos.get(photoId).uploading = false;
		
		if (mAdapter != null)
			mAdapter.swapItems(mImageList);
	
		// In a batch, both success and failure move on to the next photo, so one failed upload
		// does not stop the rest.
		if (!multiUpload)
		{
			if ((result != null) && ((result.MbfId != null) || !Sx.IsNullorEmpty(result.RTE)))
			{
				if (Sx.IsNullorEmpty(result.RTE))
				    SxDialog.displayToastMessage("Photo uploaded");
        	    else
        	    	SxDialog.showAlert("Photo not Uploaded", result.RTE, null, "OK", null, null);
			}
			else
				SxDialog.showAlert("Photo not Uploaded", "The photo was not uploaded, please try again", null, "OK", null, null);			

			SxSession.createJsonPhotoFile();
		}
		else
		{
			currentlyProcessedPhoto++;
			UploadNextPhoto(mAppId);
		}
	}

	/**
	 * Service listener which will be notified when the file upload is complete
	 * @param result   The photo object which has been uploaded
	 * @param CallId   The call to identify this method vs other web method calls
	 */
	@Override
    public void getResult(Object result, String CallId, Integer PhotoId)
    {
		// The call id is the one chosen in UploadFile. Batch completion is reported from
		// UploadNextPhoto, not here.
		if (CallId.equals("UploadFile"))
		{
			this.SynchPhotoResult((SxReturnSynchPhotoModel)result, PhotoId, false);
			SxSession.clearUnsynchedPhotos(SxSession.currentlyUploadingPhotos.size());
			SxDialog.cancelLoading();
		    if (mServiceListener != null)
		    	mServiceListener.getResult(new SxReturnModel(), "UploadFile");
		}
		else if (CallId.equals("UploadFiles"))
		{
			this.SynchPhotoResult((SxReturnSynchPhotoModel)result, PhotoId, true);
			SxSession.clearUnsynchedPhotos(SxSession.currentlyUploadingPhotos.size());
		}
    	else
    	{
			// Any other call id only closes the loading dialog.
			SxDialog.cancelLoading();
    	}

    }
}
