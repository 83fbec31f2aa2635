/*
 * Shows a job's photos as list rows, each with a thumbnail, a status and action buttons, and turns
 * row taps into picking a new photo, re-uploading, previewing or deleting. getView builds each row
 * from the current list and starts asynchronous downloads for remote images; their results come
 * back through ImageDownloaded into the RowBitmaps cache and trigger a redraw. The adapter is its
 * own dialog listener: the delete button stores the row in imageToDelete and opens a confirm
 * dialog, and a positive answer removes the photo from the unsynched JSON store, the session job
 * lists and this list. Preview dialogs answer with the "View" action so the shown bitmap can be
 * recycled, and picking a new photo launches an activity from the parent fragment's parent, which
 * receives the result.
 */
package com.galvemex.adapters;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxDevice;
import com.galvemex.SxDialog;
import com.galvemex.SxFormat;
import com.galvemex.SxImg;
import com.galvemex.SxJobHelper;
import com.galvemex.SxOpt;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxPhotoListObject;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxSystemOption;
import com.galvemex.dataobjects.SxUnsynchedPhotoList;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxImageDownloadListener;
import com.galvemex.interfaces.SxProgressListener;
import com.galvemex.services.SxImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SxPhotoListAdapter extends ArrayAdapter<SxPhotoListObject>
		implements SxDialogListener, SxImageDownloadListener {

	private Context context;
	private int layoutResourceId;
	private ArrayList<SxPhotoListObject> jobImageList;
	private SxDialogListener dialogListener;
	/**
	 * Photo chosen by a delete button, held until the confirm dialog answers;
	 * DialogPositiveButtonPressed dereferences it, so it must be set before that dialog opens.
	 */
	private SxPhotoListObject imageToDelete;
	/**
	 * Thumbnails of remote images keyed by URL; a key mapped to null marks a download that has
	 * started and not yet returned a bitmap, or that failed.
	 */
	public HashMap<String, Bitmap> RowBitmaps;
	/**
	 * Bitmap shown in the preview dialog, kept so the dialog callbacks can recycle it when the
	 * dialog closes.
	 */
	private Bitmap dialogBitmap;
	private Fragment parentFrag;
	/**
	 * Reference to this adapter for use inside the anonymous click listeners, where this means the
	 * listener.
	 */
	private SxPhotoListAdapter mThis;
	/**
	 * When true, delete buttons are hidden; only the five-argument constructor sets it, so the
	 * four-argument one leaves it false.
	 */
	private boolean mViewOnly;

	/**
	 * Request code for the photo picker; whoever handles the result in the parent fragment's
	 * parent must match it.
	 */
	final static int REQUEST_IMAGE = 15;

	public SxPhotoListAdapter(Context context, int layoutResourceId,
			ArrayList<SxPhotoListObject> objects, Fragment frag, boolean viewOnly) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.jobImageList = objects;
		// The adapter passes itself to SxDialog, so confirm answers come back to the
		// Dialog*Pressed methods below.
		this.dialogListener = this;
		this.RowBitmaps = new HashMap<String, Bitmap>();
		this.parentFrag = frag;
		this.mThis = this;
		this.mViewOnly = viewOnly;
	}

	public SxPhotoListAdapter(Context context, int layoutResourceId,
			ArrayList<SxPhotoListObject> objects, Fragment frag) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.jobImageList = objects;
		this.dialogListener = this;
		this.RowBitmaps = new HashMap<String, Bitmap>();
		this.parentFrag = frag;
		this.mThis = this;
	}

	/**
	 * Replaces the list that getView and getCount read and redraws; DialogPositiveButtonPressed
	 * calls it with the same list after removing a row to force a refresh.
	 */
	public void swapItems(ArrayList<SxPhotoListObject> jobImageList) {
		this.jobImageList = jobImageList;
		notifyDataSetChanged();
	}

	/**
	 * Counts the list getView reads, which swapItems may have replaced.
	 */
	@Override
	public int getCount() {
		return jobImageList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused: every call inflates a fresh row, so no state from a recycled
		// row carries over.
		View row = convertView;
		JobImageRow jobImageRow;

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		row = inflater.inflate(layoutResourceId, parent, false);

		jobImageRow = new JobImageRow();

		jobImageRow.imagePreview = (ImageView) row
				.findViewById(R.id.imgPhotoList_ImgPreview);
		jobImageRow.imageFilename = (TextView) row
				.findViewById(R.id.lblPhotoList_Filename);
		jobImageRow.imageReUpload = (Button) row
				.findViewById(R.id.btnPhotoList_Upload);
		jobImageRow.imageDelete = (Button) row
				.findViewById(R.id.btnPhotoList_Delete);
		jobImageRow.progressBar = (ProgressBar) row
				.findViewById(R.id.prgPhotoList_Progress);
		jobImageRow.imageStatus = (TextView) row
				.findViewById(R.id.lblPhotoList_Status);
		jobImageRow.imageStatusHeader = (TextView) row
				.findViewById(R.id.lblPhotoList_Status_head);
		jobImageRow.imageAltText = (TextView) row
				.findViewById(R.id.lblPhotoList_AltDetails);

		row.setTag(jobImageRow);

		final SxPhotoListObject currentPhoto = jobImageList.get(position);
		final SxImage currentImage = currentPhoto.image;

		// Each button and the preview carry the row's photo object as tag, so the click listeners
		// read the tapped photo from the view.
		jobImageRow.imageDelete.setTag(currentPhoto);
		jobImageRow.imageReUpload.setTag(currentPhoto);
		jobImageRow.imagePreview.setTag(currentPhoto);

		jobImageRow.imageFilename.setText(SxFormat
				.getFriendlyFileName(currentImage.getDetails()));

		jobImageRow.imageStatus.setTextColor(context.getResources().getColor(
				R.color.sx_upload_text));

		// Alternate text appears only when both source doc ids are non-zero; the first downloaded
		// item matching all three ids supplies "stock - description", e.g. ids 12, 7, 0 match an
		// item with docIds 12, 7, 0. If none match, the view stays visible with its layout text.
		if (currentImage.getPiSourceDocItemId() != 0
				&& currentImage.getPiSourceDocItemId2() != 0) {
			jobImageRow.imageAltText.setVisibility(View.VISIBLE);
			for (SxProcessItem pi : SxSession.getDownloadedItems()) {
				if (pi.getDocId1() == currentImage.getPiSourceDocItemId()
						&& pi.getDocId2() == currentImage
								.getPiSourceDocItemId2()
						&& pi.getDocId3() == currentImage
								.getPiSourceDocItemId3()) {
					String AltText = pi.getStockNo() + " - "
							+ pi.getDescription();
					jobImageRow.imageAltText.setText(AltText);
					break;
				}
			}
		} else {
			jobImageRow.imageAltText.setVisibility(View.GONE);
		}

		// A mode "X" row is the add-photo slot: placeholder image, every control hidden, and a tap
		// on its preview opens the picker.
		if (currentImage.getMode().equals("X")) { // If X - Add Photo
			jobImageRow.imagePreview.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.dummy_photo));
			jobImageRow.imageReUpload.setVisibility(View.INVISIBLE);
			jobImageRow.progressBar.setVisibility(View.INVISIBLE);
			jobImageRow.imageDelete.setVisibility(View.INVISIBLE);
			jobImageRow.imageStatus.setVisibility(View.INVISIBLE);
			jobImageRow.imageStatusHeader.setVisibility(View.INVISIBLE);
		} else {
			// we have a photo, load preview bitmap and enable
			// preview/delete
			if (new File(currentImage.getDetails()).exists()) {
				// A local file is decoded afresh at about 50x50 each time the row is built.
				jobImageRow.imagePreview.setImageBitmap(SxImg
						.decodeSampledBitmapFromFile(
								currentImage.getDetails(), 50, 50, false, true));
				jobImageRow.imageDelete.setVisibility(View.VISIBLE);
			} else if (currentImage.getDetails().startsWith("http") == true) {
				// Any URL whose entry is missing or null starts a new download; the null stored
				// first is replaced when ImageDownloaded fires.
				if (RowBitmaps.containsKey(currentImage.getDetails())
						&& RowBitmaps.get(currentImage.getDetails()) != null) {
					jobImageRow.imagePreview.setImageBitmap(RowBitmaps
							.get(currentImage.getDetails()));
				} else {
					// put a holder in
					RowBitmaps.put(currentImage.getDetails(), null);

					// start image loader
					SxImageDownloader service = new SxImageDownloader(this, 50,
							50);

					// asynchronously get photo from url
					service.execute(currentImage.getDetails());

					// The loading image stays until the download callback stores a bitmap and
					// redraws.
					jobImageRow.imagePreview.setImageDrawable(context
							.getResources()
							.getDrawable(R.drawable.loading_image));
				}
				jobImageRow.imageDelete.setVisibility(View.VISIBLE);
			} else {
				// Neither a local file nor a URL: show the placeholder, and offer delete unless
				// view-only.
				jobImageRow.imagePreview.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.dummy_photo));
				
				if (mViewOnly){
					jobImageRow.imageDelete.setVisibility(View.INVISIBLE);
				} else {
					jobImageRow.imageDelete.setVisibility(View.VISIBLE);
				}
			}

			jobImageRow.imageStatus.setVisibility(View.VISIBLE);
			jobImageRow.imageStatusHeader.setVisibility(View.VISIBLE);

			// Mode "A" rows show upload progress from currentPhoto.progress, with delete and
			// re-upload hidden unless the upload failed.
			if (currentImage.getMode().equals("A")) { // If A - Added
				// added, may be uploading
				jobImageRow.progressBar.setVisibility(View.VISIBLE);
				jobImageRow.imageDelete.setVisibility(View.INVISIBLE);

				// set progress
				jobImageRow.progressBar.setProgress(currentPhoto.progress);
				jobImageRow.imageReUpload.setVisibility(View.INVISIBLE);

				// No MBF id while not uploading means the upload ended without one: show the error
				// in the header colour, allow delete and re-upload, and reset progress to 0.
				if (currentImage.getMbfID() == null
						&& !currentPhoto.uploading) {
					// not uploading or upload complete and no mbfid - error
					// uploading
					jobImageRow.imageStatus.setText("Error Uploading");
					jobImageRow.imageDelete.setVisibility(View.VISIBLE);
					jobImageRow.imageStatus
							.setTextColor(context.getResources().getColor(
									R.color.sx_header_text));
					jobImageRow.imageReUpload.setVisibility(View.VISIBLE);
					jobImageRow.progressBar.setVisibility(View.INVISIBLE);
					jobImageRow.progressBar.setProgress(0);
				} else {
					// uploading or has mbfid - set uploading and hide re-upload
					jobImageRow.imageStatus.setText("Uploading");
					jobImageRow.imageReUpload.setVisibility(View.GONE);
				}
			} else {
				// Any other mode reads "Uploaded" for a URL or an existing file, otherwise a grey
				// "Not on device".
				if (currentImage.getDetails().startsWith("http") == true
						|| new File(currentImage.getDetails()).exists()) {
					jobImageRow.imageStatus.setText("Uploaded");
				} else {
					jobImageRow.imageStatus.setText("Not on device");
					jobImageRow.imageStatus.setTextColor(context.getResources()
							.getColor(R.color.grey));
				}
				// hide controls appropriately
				jobImageRow.imageReUpload.setVisibility(View.INVISIBLE);
				jobImageRow.imageDelete.setVisibility(View.VISIBLE);
				jobImageRow.progressBar.setVisibility(View.INVISIBLE);
			}

			// The status header is hidden again for every photo row, undoing the VISIBLE set
			// above.
			jobImageRow.imageStatusHeader.setVisibility(View.INVISIBLE);
		}

		// Taps are ignored while the photo is uploading. With a network, the photo is marked
		// uploading at 0 progress, registered with the session and handed to
		// SxJobHelper.UploadFile with the parent fragment cast to SxProgressListener (a
		// ClassCastException if it is not one). The list is redrawn in either case.
		jobImageRow.imageReUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SxPhotoListObject SelectedPhoto = (SxPhotoListObject) v
						.getTag();
				if (!SelectedPhoto.uploading) {
					if (Sx.hasNetworkConnection()) {
						SelectedPhoto.uploading = true;
						SelectedPhoto.progress = 0;
						SxSession.addCurrentlyUploadingPhoto(SelectedPhoto);
						// do job upload
						SxJobHelper.UploadFile(SelectedPhoto, false, null,
								(SxProgressListener) parentFrag,
								mThis, jobImageList, 3);
					} else {
						SxDialog.showErrorAlert("No network connection to upload photo");
					}
					notifyDataSetChanged();
				}
			}
		});

		// Stores the tapped photo and asks for confirmation; the answer returns through the
		// Dialog*Pressed methods with action "Delete".
		jobImageRow.imageDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SxPhotoListObject SelectedPhoto = (SxPhotoListObject) v
						.getTag();
				imageToDelete = SelectedPhoto;
				SxDialog.showAlert("Delete Photo?",
						"Are you sure you wish to delete this photo?", "No",
						"Yes", dialogListener, "Delete");

			}
		});

		// Clears the session's pending camera path first. The add-photo slot locks orientation and
		// opens the picker, which sets a new path. Other rows show a larger preview, using the
		// cached bitmap for URLs or a 200x200 decode for files, and show nothing while that bitmap
		// is null.
		jobImageRow.imagePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SxSession.tempCameraImagePath = null;

				SxPhotoListObject SelectedPhoto = (SxPhotoListObject) v
						.getTag();

				if (SelectedPhoto.image.getMode().equals("X")) {
					SxDevice.lockOrientation();
					openImageIntent();
				} else {
					if (SelectedPhoto.image.getDetails().startsWith("http")) {
						dialogBitmap = RowBitmaps
								.get(SelectedPhoto.image.getDetails());
					} else {
						dialogBitmap = SxImg.decodeSampledBitmapFromFile(
								SelectedPhoto.image.getDetails(), 200, 200,
								false, true);
					}

					if (dialogBitmap != null) {
						SxDialog.showImageAlert("", "", null, "Close", null,
								"View", dialogBitmap);
					}
				}
			}
		});
		// Runs last so view-only mode hides delete whatever the branches above set.
		if (this.mViewOnly){
			jobImageRow.imageDelete.setVisibility(View.INVISIBLE);
		}
		return row;
	}

	/**
	 * Called by SxImageDownloader with the result for a URL; only a non-null bitmap triggers the
	 * redraw that lets getView pick it up from RowBitmaps.
	 */
	@Override
	public void ImageDownloaded(String imageURL, Bitmap bitmap) {

		// A null bitmap is stored as is and redraws nothing, so a failed download is not restarted
		// at once; a later bind sees no bitmap and starts it again.
		this.RowBitmaps.remove(imageURL);

		this.RowBitmaps.put(imageURL, bitmap);

		if (bitmap != null)
			notifyDataSetChanged();

	}

	/**
	 * Builds a chooser over ACTION_GET_CONTENT images, with every installed camera activity added
	 * as an extra entry writing to a new file, and a camera-only capture intent writing to the
	 * same URI. The file path goes to SxSession.tempCameraImagePath for the result handler. Auto
	 * sync is turned off first. If the file cannot be created a warning is shown, and the chosen
	 * intent is still launched without the output URI.
	 */
	private void openImageIntent() {

		// Create an Intent with action as ACTION_GET_CONTENT
		Intent galleryIntent = new Intent();
		SxSession.allowAutoSynch = false;
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");
		Intent cameraOnlyIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			File photoFile = createImageFile();
			SxSession.tempCameraImagePath = photoFile.getPath();
			// getUriForFile throws when no FileProvider with this authority covers the directory,
			// which lands in the catch below.
			Uri cameraImageUri = FileProvider.getUriForFile(context, "com.elsalix.main.provider", photoFile);
			
			List<Intent> cameraIntents = new ArrayList<Intent>();

			final Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");

			final PackageManager packageManager = ((Activity) context)
					.getPackageManager();

			final List<ResolveInfo> listCam = packageManager
					.queryIntentActivities(captureIntent, 0);

			// One explicit intent per camera activity, each carrying the output URI, so each
			// camera appears as its own entry in the chooser.
			for (final ResolveInfo res : listCam) {

				final String packageName = res.activityInfo.packageName;

				final Intent intent = new Intent(captureIntent);

				intent.setComponent(new ComponentName(

				res.activityInfo.packageName, res.activityInfo.name));

				intent.setPackage(packageName);

				intent.putExtra("output", cameraImageUri);

				cameraIntents.add(intent);

			}

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					cameraIntents.toArray(new Parcelable[] {}));

			chooserIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

			cameraOnlyIntent.putExtra("output", cameraImageUri);
			cameraOnlyIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		} catch (Exception ex) {
			SxDialog.showWarningAlert("The photo file could not be created");
		}

		if (SxOpt.getSystemOptionBoolValue("THG01-OnlyUseCameraForPhotos")) {
			// Replaces the process VM policy with one built from an empty builder, which detects
			// nothing.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			// Launched from the parent fragment's parent, so that fragment receives the result for
			// REQUEST_IMAGE.
			parentFrag.getParentFragment().startActivityForResult(cameraOnlyIntent,
					REQUEST_IMAGE);
		} else {
			parentFrag.getParentFragment().startActivityForResult(chooserIntent, REQUEST_IMAGE);
		}
	}

	/**
	 * Creates an empty, uniquely named .jpg in the app's external pictures directory;
	 * createTempFile adds random characters after the prefix. DialogPositiveButtonPressed checks
	 * this prefix to decide whether a deleted photo's file is removed.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name

		String imageFileName = "JPEG_Syrinx_";
		
		File storageDir = Sx
				.getContext()
				.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		return image;

	}

	/**
	 * View holder set as each row's tag; getView always builds a new one rather than reading it
	 * back.
	 */
	public class JobImageRow implements Serializable {
		public ImageView imagePreview;
		public TextView imageFilename;
		public Button imageDelete;
		public Button imageReUpload;
		public ProgressBar progressBar;
		public TextView imageStatus;
		public TextView imageStatusHeader;
		public TextView imageAltText;
	}

	/**
	 * A cancelled delete clears imageToDelete; closing the preview recycles its bitmap.
	 */
	@Override
	public void DialogNegativeButtonPressed(String alertAction) {
		if (alertAction.equals("Delete"))
			imageToDelete = null;
		if (alertAction.equals("View") && dialogBitmap != null) {
			dialogBitmap.recycle();
			dialogBitmap = null;
		}
	}

	@Override
	public void DialogPositiveButtonPressed(String alertAction) {
		if (alertAction.equals("View") && dialogBitmap != null) {
			dialogBitmap.recycle();
			dialogBitmap = null;
		}
		// A confirmed delete updates three places in order: the unsynched JSON store, the session
		// job lists, then this adapter's list.
		if (alertAction.equals("Delete")) {

			// A non-empty store is parsed, the last image with the same unsynched id is removed,
			// and the list is written back.
			String JsonPhotoOutput = SxSession.mJsonPhoto.getJsonData();
			if (!JsonPhotoOutput.matches("")) {
				Gson gson = new Gson();
				SxUnsynchedPhotoList unsynchedPhotoList = gson.fromJson(
						JsonPhotoOutput, SxUnsynchedPhotoList.class);

				SxImage ImageToRemove = null;
				for (SxImage image : unsynchedPhotoList.ImageList) {
					if (image.getUnsynchedImageId() == imageToDelete.image
							.getUnsynchedImageId()) {
						// found image, remove from list
						ImageToRemove = image;
					}
				}
				if (ImageToRemove != null) {
					unsynchedPhotoList.ImageList.remove(ImageToRemove);
				}

				Gson gsonConvert = new Gson();
				String jsonOutput = gsonConvert.toJson(unsynchedPhotoList);
				SxSession.mJsonPhoto.saveJsonDataToFile(jsonOutput);
			}

			// Matches by MBF id when the job image has unsynched id 0, otherwise by unsynched id;
			// the last match across all jobs wins.
			ArrayList<SxJob> CurrentJobList = SxSession.getJobLists();
			SxImage ImageToRemove = null;
			SxJob JobToAmend = null;
			for (SxJob Job : CurrentJobList) {
				for (SxImage Image : Job.getImages()) {
					if ((Image.getUnsynchedImageId() == 0 && Image.getMbfID() == imageToDelete.image
							.getMbfID())
							|| (Image.getUnsynchedImageId() > 0 && Image
									.getUnsynchedImageId() == imageToDelete.image
									.getUnsynchedImageId())) {
						JobToAmend = Job;
						ImageToRemove = Image;
					}
				}
			}
			// An image with an MBF id stays in its job marked mode "D"; one without is removed
			// from the job.
			if (ImageToRemove != null) {
				if (ImageToRemove.getMbfID() != null) {
					ImageToRemove.setMode("D");
				} else {
					JobToAmend.getImages().remove(ImageToRemove);
				}
			}
			this.jobImageList.remove(imageToDelete);

			// The file is deleted only when the option's value is "1" and its name starts with the
			// prefix from createImageFile, so photos picked from the gallery keep their files.
			SxSystemOption deleteOnSynch = SxOpt
					.getSystemOption("THG01-DeleteTakenPhotosOnSync");
			if (deleteOnSynch != null
					&& deleteOnSynch.getValue().equals("1")
					&& SxFormat.getFriendlyFileName(imageToDelete.image.getDetails())
					.startsWith("JPEG_Syrinx") == true) {
				File fileToDelete = new File(imageToDelete.image.getDetails());
				SxImg.removeFromImageGalleryAndDelete(fileToDelete);
			}

			// Cleared before swapItems redraws, so a later "Delete" answer finds no stale row.
			imageToDelete = null;
			this.swapItems(this.jobImageList);
		}
	}
}
