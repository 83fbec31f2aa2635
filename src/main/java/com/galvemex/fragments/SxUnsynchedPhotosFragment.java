/*
 * Shows the photos still waiting to be sent to the server, adds a newly taken or picked photo, and
 * tracks upload progress. onCreateView builds the list from the session's photo JSON and wires the
 * Upload All button. onActivityResult turns a camera or picker result into an SxImage, puts it at
 * the top of the current job and of the list, and starts its upload. Picked URIs are turned into
 * file paths by getFilePathForKitKat and the getDataColumn queries. The fragment passes itself to
 * SxJobHelper as the progress listener, and ProgressUpdate updates the shared session entry and
 * redraws the list on the UI thread.
 */
package com.galvemex.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxDevice;
import com.galvemex.SxImg;
import com.galvemex.SxJobHelper;
import com.galvemex.SxSession;
import com.galvemex.adapters.SxPhotoListAdapter;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxPhotoListObject;
import com.galvemex.dataobjects.SxUnsynchedPhotoList;
import com.galvemex.interfaces.SxProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A class to display a list of all unsynched photos on the SX device.
 */
public class SxUnsynchedPhotosFragment extends Fragment implements SxProgressListener{
    private View photoListView;
    /**
     * onActivityResult acts only on results that carry this request code; an OK result with any
     * other code does nothing.
     */
    private static final int REQUEST_IMAGE = 15;
    /**
     * Created in LoadImages when the photo JSON holds data, or in onActivityResult if still null;
     * with an empty JSON it stays null until a photo is added.
     */
    private SxPhotoListAdapter adapter;
    /**
     * Read from the session on each image result; the new SxImage is inserted at index 0 of this
     * job's image list.
     */
    private SxJob currentJob;
    /**
     * Rows shown by the adapter; rebuilt on every onCreateView, with new photos inserted at index
     * 0, and handed as is to the upload helpers.
     */
    private ArrayList<SxPhotoListObject> imageList;
    private Button uploadAll;
    /**
     * Set in onCreateView and passed to the adapter and to SxJobHelper as the progress listener.
     */
    private static SxUnsynchedPhotosFragment mThis;
    private ListView photoList;
    private int currentlyProcessedPhoto;

    public SxUnsynchedPhotosFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.photoListView = inflater.inflate(R.layout.unsynched_photos, container, false);
        photoList = (ListView)photoListView.findViewById(R.id.lstUnsynched_List);
        photoList.setDividerHeight(10);

        // Must be set before LoadImages, which passes mThis to the adapter it creates.
        mThis = this;

        // Show all photos which haven't been synched
        LoadImages();


        // Upload All
        uploadAll = (Button) photoListView.findViewById(R.id.btnUnsynched_UploadAll);

        // With no adapter (empty photo JSON) the view is returned early, so the button keeps the
        // layout's visibility and gets no click listener.
        if (photoList.getAdapter() == null) {
            return this.photoListView;
        }

        if (photoList.getAdapter().getCount() == 0) {
            uploadAll.setVisibility(View.INVISIBLE);
        } else {
            uploadAll.setVisibility(View.VISIBLE);
        }




        this.uploadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uploads every listed photo, passing this fragment as the progress listener so
                // the percentages arrive in ProgressUpdate.
                SxJobHelper.UploadAllUnsynchedPhotos(imageList, null, mThis, adapter, 3);
            }
        });


        return this.photoListView;
    }

    /**
     * Rebuilds imageList from the session's photo JSON: entries in mode "D" are left out and the
     * rest start with progress 0 and uploading false. When the JSON is empty, imageList stays
     * empty and no adapter is attached.
     */
    private void LoadImages() {

        // Deserialize the UnsynchedPhotoList object.
        SxSession.createJsonPhotoFile();
        imageList = new ArrayList<>();
        String jsonPhotoOutput = SxSession.mJsonPhoto.getJsonData();
        if (!jsonPhotoOutput.matches("")) {
            Gson gson = new Gson();
            SxUnsynchedPhotoList unsynchedPhotoList = gson.fromJson(jsonPhotoOutput, SxUnsynchedPhotoList.class);
            // Add the images to the list, skipping those in mode "D".
            for (SxImage i : unsynchedPhotoList.ImageList) {
                if (!i.getMode().equals("D")) {
                    SxPhotoListObject photo = new SxPhotoListObject();
                    photo.image = i;
                    photo.progress = 0;
                    photo.uploading = false;
                    imageList.add(photo);
                }
            }
            adapter =
                    new SxPhotoListAdapter(getActivity(), R.layout.photo_list_row_template, imageList, mThis);
            photoList.setAdapter(adapter);
        }
    }

    /**
     * Handles the camera or picker result; the session's temp camera path must be set before the
     * intent is started, or the result is treated like a cancel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auto synch is turned back on for every result, before any checks, so a cancelled or
        // failed pick also re-enables it.
        SxSession.allowAutoSynch = true;
        if (resultCode == Activity.RESULT_OK && SxSession.tempCameraImagePath != null) {
            File file = new File(SxSession.tempCameraImagePath);
            if (requestCode == REQUEST_IMAGE) {
                // The new photo belongs to the job the session has open.
                currentJob = SxSession.getCurrentJob();
                Boolean isCamera;
                // A picker returns data and leaves the temp camera file empty. Example: data
                // present, file length 0 and action null gives isCamera false; null data or a
                // non-empty temp file gives true whatever the action.
                if (data != null && file.length() == 0) {
                    String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                } else {
                    isCamera = true;
                }

                SxImage image;
                if (isCamera) {
                    // The camera wrote to the temp path, so that path becomes the image path; the
                    // file is also added to the gallery, and EXIF latitude and longitude are
                    // copied only when present while the rotation is always set.
                    image = new SxImage(currentJob.getSyrinxMbwId(), SxSession.tempCameraImagePath);
                    currentJob.getImages().add(0, image);
                    SxImg.addToImageGallery(file);

                    String imgLat = SxImg.getLatitudeFromImage(file.getAbsolutePath());
                    String imgLong = SxImg.getLongitudeFromImage(file.getAbsolutePath());
                    int imgRotate = SxImg.getCameraPhotoOrientation(file.getAbsolutePath());

                    if (!Sx.IsNullorEmpty(imgLat)) {
                        image.setImageLat(imgLat);
                    }
                    if (!Sx.IsNullorEmpty(imgLong)) {
                        image.setImageLong(imgLong);
                    }
                    image.setImageRotation(imgRotate);
                } else {
                    // The unused empty temp file is removed before the picked URI is resolved.
                    file.delete();
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                    String picturePath;
                    boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

                    // DocumentsContract exists only from KitKat on, hence the version check before
                    // asking whether the URI is a document URI.
                    if (isKitKat && DocumentsContract.isDocumentUri(SxSession.context, selectedImage)) {
                        picturePath = getFilePathForKitKat(selectedImage);
                    } else {
                        Cursor cursor = getActivity().getContentResolver().
                                query(selectedImage, filePathColumn,
                                        null, null, null);
                        if (cursor != null) {
                            // A cursor with no rows or no DATA column gives a null path here
                            // instead of throwing.
                            boolean hasRow = cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            cursor.close();
                            // With no row or no DATA value, the URI itself stands in as the path.
                            // If its last segment starts with "http", only that segment is kept.
                            if (picturePath == null) {
                                if (selectedImage.getLastPathSegment().startsWith("http")) {
                                    picturePath = selectedImage.getLastPathSegment().toString();
                                } else {
                                    picturePath = selectedImage.toString();
                                }
                            }
                        } else {
                            // With no cursor at all, the path part of the URI is used.
                            picturePath = selectedImage.getPath();
                        }
                    }
                    // An unresolved pick stops here: nothing is added to the job or the list and
                    // no upload starts.
                    if (picturePath==null) {
                        return;
                    }
                    image = new SxImage(currentJob.getSyrinxMbwId(), picturePath);


                    String imgLat = SxImg.getLatitudeFromImage(picturePath);
                    String imgLong = SxImg.getLongitudeFromImage(picturePath);
                    int imgRotate = SxImg.getCameraPhotoOrientation(picturePath);

                    if (!Sx.IsNullorEmpty(imgLat)) {
                        image.setImageLat(imgLat);
                    }
                    if (!Sx.IsNullorEmpty(imgLong)) {
                        image.setImageLong(imgLong);
                    }
                    image.setImageRotation(imgRotate);

                    currentJob.getImages().add(0, image); //set the zero index, so the image appears on top of the list

                }

                SxPhotoListObject photo = new SxPhotoListObject();
                photo.image = image;
                // Marked as uploading at once, since the upload is started below.
                photo.uploading = true;
                photo.progress = 0;

                // Registering the object lets ProgressUpdate find and change the same instance
                // that sits in imageList.
                SxSession.addCurrentlyUploadingPhoto(photo);

                // This list has no "add new image" entry, so the new photo goes on top. An empty
                // photo JSON left no adapter, so one is attached here.
                imageList.add(0, photo);
                if (adapter == null) {
                    adapter = new SxPhotoListAdapter(getActivity(), R.layout.photo_list_row_template, imageList, mThis);
                    photoList.setAdapter(adapter);
                }
                // swapItems hands the list to the adapter again so the new row is drawn.
                adapter.swapItems(imageList);

                // Send the new image to the server.
                SxJobHelper.UploadFile(photo, false, null, mThis, adapter, imageList, 3);
            }
            // The camera app closed without taking a photo.
        } else {
            // Reached when the result is not OK or no temp camera path was set.
            SxDevice.unlockOrientation();
        }
    }


    /**
     * Get the path of a file from the file selector.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getFilePathForKitKat(Uri selectedImage) {
        // Picks the path by the provider authority, then by the URI scheme; returns null when no
        // branch yields a path, which includes non-primary external storage volumes.
        String authority = selectedImage.getAuthority();

        if (authority.equals("com.android.externalstorage.documents")) {
            String wholeID = DocumentsContract.getDocumentId(selectedImage);
            // Document ids here have the form type:relative path. Example: "primary:DCIM/a.jpg"
            // gives the external storage directory followed by "/DCIM/a.jpg".
            String[] splits = wholeID.split(":");
            String type = splits[0];

            if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + "/" + splits[1];
            }

        } else if (authority.equals("com.android.providers.downloads.documents")) {
            // Newer versions give "raw:" and the file's path, or "msf:" and its media store id,
            // in place of a download id, which parses as a long.
            String id = DocumentsContract.getDocumentId(selectedImage);
            if (id.startsWith("raw:")) {
                return id.substring(4);
            } else if (id.startsWith("msf:")) {
                return getDataColumn(MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id.substring(4)});
            }
            // Any other id is taken as a numeric download id; one that is not a number makes
            // Long.valueOf throw NumberFormatException.
            Uri contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            return getDataColumn(contentUri, null, null);
        } else if (authority.equals("com.android.providers.media.documents")) {
            // Example: the id "image:42" selects the images table and looks up the DATA path of
            // the row with _id 42.
            String wholeID = DocumentsContract.getDocumentId(selectedImage);
            String[] splits = wholeID.split(":");
            String type = splits[0];

            Uri contentUri = null;

            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            String[] selectionArgs = new String[]{splits[1]};

            return getDataColumn(contentUri, "_id=?", selectionArgs);
        } else if ("content".equalsIgnoreCase(selectedImage.getScheme())) {
            // For this authority the last path segment itself is returned as the path.
            if (selectedImage.getAuthority().equals("com.google.android.apps.photos.content"))
                return selectedImage.getLastPathSegment();

            // Copy the image into a local file
            if (selectedImage.getAuthority().equals("com.google.android.apps.docs.storage")) {
                // The content is decoded to a bitmap and written again as a JPEG at quality 100
                // into a new file in the app's pictures directory, and that file's path is
                // returned.
                try {
                    InputStream is = SxSession.context.getContentResolver().openInputStream(selectedImage);
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    File f = null;
                    try {
                        is.close();
                        // A stream that is not an image fails the copy as an unreadable one does.
                        if (bmp == null) {
                            throw new IOException("The picked document is not an image");
                        }
                        // The display name becomes the temp file prefix.
                        f = createImageFile(getDataColumn(selectedImage, null, null, OpenableColumns.DISPLAY_NAME));
                        FileOutputStream fOut = null;
                        fOut = new FileOutputStream(f);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                        fOut.flush();
                        fOut.close();
                        return f.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Reached for other content authorities and whenever the copy above fails; a null DATA
            // value makes the caller stop without adding a photo.
            return getDataColumn(selectedImage, null, null);
        } else if ("file".equalsIgnoreCase(selectedImage.getScheme())) {
            return selectedImage.getPath();
        }
        return null;
    }
    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows. getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
     * column, and the finally block closes the cursor on every exit.
     */
    private static String getDataColumn(Uri selectedImage, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String pathColumn = MediaStore.MediaColumns.DATA;
        String[] projection = {pathColumn};

        try {
            cursor = SxSession.context.getContentResolver().query(selectedImage, projection, selection,
                    selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            final int column_index = cursor.getColumnIndexOrThrow(pathColumn);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Same lookup for a column the caller names; used to read the picked document's display name.
     */
    private static String getDataColumn(Uri selectedImage, String selection, String[] selectionArgs, String dataColumn) {
        Cursor cursor = null;
        String[] projection = {dataColumn};

        try {
            cursor = SxSession.context.getContentResolver().query(selectedImage, projection, selection,
                    selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            final int column_index = cursor.getColumnIndexOrThrow(dataColumn);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * createTempFile adds a generated number between prefix and ".jpg", so repeated names get
     * distinct files. The prefix must be at least three characters long, so a missing or shorter
     * name is put after "IMG_".
     */
    private File createImageFile(String fileName) throws IOException {

        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then uses the default temporary directory.
        File storageDir = Sx.getContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        // Example: "photo.jpg" gives a name such as photo.jpg followed by digits and ".jpg"; "ab"
        // gives the prefix "IMG_ab"; null gives "IMG_".
        File image = File.createTempFile(
                fileName != null && fileName.length() >= 3 ? fileName : "IMG_" + (fileName != null ? fileName : ""),  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * May be called off the UI thread, so only the session entry is changed directly and the list
     * refresh is posted to the UI thread.
     */
    @Override
    public void ProgressUpdate(int PhotoId, int PercentComplete) {

        // For a photo added in onActivityResult this entry is the same object shown in imageList,
        // so changing it is enough for the redraw.
        SxSession.currentlyUploadingPhotos.get(PhotoId).uploading=true;
        SxSession.currentlyUploadingPhotos.get(PhotoId).progress = PercentComplete;

        // A fragment the user has left has no activity and no list to refresh.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The adapter rereads imageList so the new progress values appear.
                adapter.swapItems(imageList);
            }
        });


    }
}
