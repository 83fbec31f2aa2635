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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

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
import com.galvemex.interfaces.SxProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the display and uploading of photos; It shows the images of the current job in a list, with an
 * optional first entry for adding new images.
 * At initiation the images are wrapped into SxPhotoListObjects and handed to the list adapter.
 * This class also handles the result of capturing or picking an image, and the upload progress of the images.
 */
public class SxPhotoListFragment extends Fragment implements SxProgressListener {

    /**
     * Request code matched in onActivityResult; results with any other code are ignored.
     */
    private static final int REQUEST_IMAGE = 15;
    private ArrayList<SxPhotoListObject> imageList;
    private SxPhotoListAdapter adapter;
    private ListView photoList;
    private View photoListView;
    private SxJob currentJob;
    /**
     * Set in onCreateView and handed to the adapter and the uploader as this fragment's instance.
     */
    private static SxPhotoListFragment mThis;

    /**
     * Boolean to decide if we add the dummy image (for adding new images)
     */
    private boolean addImage = true;

    /**
     * Boolean for deciding if we show the add new images, or only the completed images
     */
    private boolean viewOnly = false;

    /**
     * Sets up the view of the list; Reads the ViewOnly argument and loads the images
     *
     * @param inflater           Used for inflating layout
     * @param container          Used for the list content layout passing
     * @param savedInstanceState Used for any saved data
     * @return The View of the list to render
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        photoListView = inflater.inflate(R.layout.list_content, container, false);
        photoList = (ListView) photoListView.findViewById(R.id.lst_SxList_Content);
        photoList.setDividerHeight(10);

        mThis = this;

        photoList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Focus is cleared when the user starts dragging the list, and only when the
                // session context is an Activity.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    if (SxSession.context instanceof Activity) {

                        View currentFocusedView = ((Activity) SxSession.context).getCurrentFocus();

                        if (currentFocusedView != null) {
                            currentFocusedView.clearFocus();
                        }

                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });

        Bundle argumentsPassed = this.getArguments();
        if (argumentsPassed != null) {
            // Both flags come from the same "ViewOnly" argument. A missing key reads as false,
            // giving addImage true and viewOnly false, the same as the field defaults.
            addImage = argumentsPassed.getBoolean("ViewOnly") == false ? true : false;
            viewOnly = argumentsPassed.getBoolean("ViewOnly") ? true : false;
        }

        // Images are loaded only after the flags are set, because both the placeholder entry and
        // the choice of image source depend on them.
        LoadImages();

        return photoListView;
    }

    /**
     * Populates the list with the images of the job provided (if null, loads from current job), and then compiles this to the list view
     */
    private void LoadImages() {

        // Without job lists nothing is built, and adapter and imageList stay unset.
        if (SxSession.getJobLists() != null) {

            // The job is taken from the session only once. Later loads reuse the same job.
            if (currentJob == null) {

                currentJob = SxSession.getCurrentJob();
            }

            SxImage addMore = new SxImage(currentJob.getSyrinxMbwId(), "Select to add new image");
            // Mode "X" marks the placeholder entry. Its image is the bundled dummy drawable rather
            // than a job photo.
            addMore.setMode("X");
            addMore.setImageString("android.resource://com.galvemex/drawable/lib_dummy_photo");

            imageList = new ArrayList<SxPhotoListObject>();

            SxPhotoListObject addMorePhoto = new SxPhotoListObject();
            addMorePhoto.image = addMore;

            // The placeholder is always at index 0 when present. Later insertions assume that
            // position.
            if (addImage)
                imageList.add(0, addMorePhoto);

            List<SxImage> currentJobImages = null;

            // View-only mode lists just the completed images. Otherwise all of the job's images
            // are listed.
            if (!viewOnly) {
                currentJobImages = currentJob.getImages();
            } else {
                currentJobImages = currentJob.getCompletedImages();
            }

            for (SxImage image : currentJobImages) {

                //Images in mode D are not loaded
                if (!image.getMode().equals("D")) {
                    SxPhotoListObject photoListObject = new SxPhotoListObject();
                    photoListObject.image = image;
                    // Loaded rows start as not uploading at 0%. Only rows added from a capture
                    // start as uploading.
                    photoListObject.progress = 0;
                    photoListObject.uploading = false;
                    imageList.add(photoListObject);
                }
            }


            adapter = new SxPhotoListAdapter(getActivity(), R.layout.photo_list_row_template, imageList, mThis,
                    viewOnly);
            photoList.setAdapter(adapter);
        }


    }

    /**
     * The handler for all things to do after a photo has been taken/found. It will create the new image, add the
     * Lat/Lng and Rotation to it, add the image to the job and to the list (and compile for the list view), then
     * start the upload of the image data and file.
     *
     * @param requestCode The request code; only REQUEST_IMAGE is handled
     * @param resultCode  The result code of the request
     * @param data        The data from the capture
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Auto synch is re-enabled for every result, including cancelled ones.
        SxSession.allowAutoSynch = true;

        if (resultCode == Activity.RESULT_OK && SxSession.tempCameraImagePath != null) {
            File tempFile = new File(SxSession.tempCameraImagePath);

            boolean isCamera = true;
            //Treated as a camera capture unless the result carries a picked image
            if (requestCode == REQUEST_IMAGE) {
                if (data != null) {

                    // An empty temp file means the camera wrote nothing there, so a returned data
                    // Uri is taken as a picked image. A non-empty temp file always counts as a
                    // camera capture, whatever the intent carries.
                    if (tempFile.length() == 0 && data.getData() != null) {
                        final String action = data.getAction();
                        // A result with a data Uri but no action is treated as a gallery pick.
                        // Only an explicit ACTION_IMAGE_CAPTURE action keeps it a camera capture.
                        if (action == null) {
                            isCamera = false;
                        } else {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    } else {
                        isCamera = true;
                    }

                }

                String imagePath = null;

                if (false == isCamera) {
                    //The temp file we created so throw it away
                    tempFile.delete();
                    //Selected photo from gallery (i.e. not from a new camera pic)
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

                    String path = null;

                    // On KitKat and later, document Uris are resolved per provider. All other Uris
                    // are looked up through the MediaStore DATA column.
                    if (isKitKat && DocumentsContract.isDocumentUri(SxSession.context, selectedImage)) {
                        path = getFilePathForKitKat(selectedImage);
                    } else {
                        //Get the cursor
                        Cursor cursor = getActivity().getContentResolver().query(
                                selectedImage, filePathColumn, null, null, null);

                        if (cursor != null) {
                            //Move to first row; an empty result or one without the DATA column
                            //gives no path, as a null DATA value does
                            boolean hasRow = cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            path = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            cursor.close();

                            if (path == null) {
                                if (selectedImage.getLastPathSegment().startsWith("http")) {
                                    //Photos from cloud storage (i.e. Google Photos) have the web address of the
                                    //image as the last path segment
                                    path = selectedImage.getLastPathSegment().toString();
                                } else {
                                    //Invalid path found; This should not happen for normal file browser access
                                    path = selectedImage.toString();
                                }
                            }
                        } else {
                            //Alternatively the path is part of the path.
                            //Examples include when the uri is returned as
                            //content://media/external/images/media/260295
                            path = selectedImage.getPath();
                        }
                    }

                    // With no usable path the pick is dropped; the temp file is already deleted
                    // and nothing is added to the job.
                    if (path == null) {
                        return;
                    }

                    imagePath = path;

                } else {

                    imagePath = SxSession.tempCameraImagePath;
                }

                SxImage newImage = null;

                newImage = new SxImage(currentJob.getSyrinxMbwId(), imagePath);
                if (SxSession.currentUploadingProcItem != null) {
                    newImage.setPiSourceDocItemId(SxSession.currentUploadingProcItem.getDocId1());
                    newImage.setPiSourceDocItemId2(SxSession.currentUploadingProcItem.getDocId2());
                    newImage.setPiSourceDocItemId3(SxSession.currentUploadingProcItem.getDocId3());
                }

                String latitude = SxImg.getLatitudeFromImage
                        (imagePath);
                String longitude = SxImg.getLongitudeFromImage
                        (imagePath);

                int imageRotation =
                        SxImg.getCameraPhotoOrientation(imagePath);

                if (Sx.IsNullorEmpty(latitude) == false) {
                    newImage.setImageLat(latitude);
                }

                if (Sx.IsNullorEmpty(longitude) == false) {
                    newImage.setImageLong(longitude);
                }

                newImage.setImageRotation(imageRotation);

                // The newest image goes first in the job, so the job order and the list order stay
                // the same.
                currentJob.getImages().add(0, newImage);
                if (isCamera) {
                    SxImg.addToImageGallery(tempFile);
                }


                SxPhotoListObject newListObject = new SxPhotoListObject();
                newListObject.image = newImage;
                newListObject.uploading = true;
                newListObject.progress = 0;
                // The entry is registered in the session before the upload starts, so progress
                // reports for its id can find it.
                SxSession.addCurrentlyUploadingPhoto(newListObject);
                // Index 1 places the new photo directly after the "add new image" entry at index
                // 0. This matches its insertion at the front of the job's images.
                imageList.add(1, newListObject);
                // The list is refreshed before the upload starts, so the new row shows at once at
                // 0% with uploading set.
                adapter.swapItems(imageList);
                SxJobHelper.UploadFile(newListObject, false, null, mThis, adapter,
                        imageList, 3);
            }
        } else {
            // On a cancelled capture, or with no temp path, the orientation is unlocked here.
            SxDevice.unlockOrientation();
        }
    }

    /**
     * The handler for picking up files that come from a document provider, depending on the provider of the Uri.
     *
     * @param selectedImage Uri of the image selected from the gallery
     * @return The path of the data
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getFilePathForKitKat(Uri selectedImage) {

        //ExternalStorageProvider
        if (selectedImage.getAuthority().equals("com.android.externalstorage.documents")) {

            final String docId = DocumentsContract.getDocumentId(selectedImage);
            // The document id has the form "type:rest". For example, "primary:DCIM/a.jpg" gives
            // the external storage directory + "/DCIM/a.jpg". Ids from non-primary volumes fall
            // through and return null.
            final String[] split = docId.split(":");
            final String type = split[0];

            if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if (selectedImage.getAuthority().equals("com.android.providers.downloads.documents")) {

            final String id = DocumentsContract.getDocumentId(selectedImage);
            // Newer versions give "raw:" and the file's path, or "msf:" and its media store id,
            // in place of a download id.
            if (id.startsWith("raw:")) {
                return id.substring(4);
            } else if (id.startsWith("msf:")) {
                return getDataColumn(MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id.substring(4)});
            }
            final Uri contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

            return getDataColumn(contentUri, null, null);


        }
        //MediaProvider
        else if (selectedImage.getAuthority().equals("com.android.providers.media.documents")) {

            final String docId = DocumentsContract.getDocumentId(selectedImage);
            // For example, "image:123" is looked up in the external images table with _id = 123.
            final String[] split = docId.split(":");
            final String type = split[0];

            Uri contentUri = null;

            if ("image".equals(type)) {
                contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }


            final String selection = "_id=?";
            final String[] selectionArgs = new String[]{
                    split[1]
            };

            return getDataColumn(contentUri, selection, selectionArgs);

        } else if ("content".equalsIgnoreCase(selectedImage.getScheme())) {


            //Images from Google Drive come as content://com.google.android.apps.docs.storage
            //Open a stream using this content URI, write it to a file directly and return the pathname
            if (selectedImage.getAuthority().equals("com.google.android.apps.photos.content")) {
                // For this authority the last path segment is returned as the path.
                return selectedImage.getLastPathSegment();
            } else if (selectedImage.getAuthority().equals("com.google.android.apps.docs.storage")) {

                try {
                    final InputStream imageStream = SxSession.context.getContentResolver()
                            .openInputStream(selectedImage);
                    // Drive content is decoded and re-encoded as a quality-100 JPEG into a new
                    // file, so that a local path can be returned.
                    final Bitmap selectedImageBitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    // A stream that is not an image fails the copy as an unreadable one does.
                    if (selectedImageBitmap == null) {
                        throw new IOException("The picked document is not an image");
                    }

                    //The temp file is named after the display name of the selected photo


                    final File file = createImageFile(getDataColumn(selectedImage, null,
                            null, MediaStore.Images.Media.DISPLAY_NAME));
                    FileOutputStream fOut = new FileOutputStream(file);
                    selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    return file.toString();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Reached for other content authorities and when the Drive copy fails. It falls back
            // to the provider's _data column.
            return getDataColumn(selectedImage, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(selectedImage.getScheme())) {
            // File Uris already carry the path.
            return selectedImage.getPath();
        }

        return null;
    }

    /**
     * Will return the data column path from the given Uri
     *
     * @param selectedImage Selected image to get data from
     * @param selection     Any selection query (i.e. column_name = ?)
     * @param selectionArgs Arguments for selection (generally using the ?'s)
     * @return The data column (image path) from the provided image.
     */
    private static String getDataColumn(Uri selectedImage, String selection, String[] selectionArgs) {
        Cursor cursor = null;

        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = SxSession.context.getContentResolver().query(selectedImage, projection, selection, selectionArgs,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                // This throws if the provider does not expose the requested column. An empty or
                // null cursor returns null instead.
                final int column_index = cursor.getColumnIndexOrThrow("_data");
                return cursor.getString(column_index);
            }
        } finally {
            // The cursor is closed even when reading the column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Will return the given column from the given Uri
     *
     * @param selectedImage Selected image to get data from
     * @param selection     Any selection query (i.e. column_name = ?)
     * @param selectionArgs Arguments for selection (generally using the ?'s)
     * @param dataColumn    The column to read
     * @return The value of the column from the provided image.
     */
    private static String getDataColumn(Uri selectedImage, String selection, String[] selectionArgs, String
            dataColumn) {
        Cursor cursor = null;

        final String[] projection = {dataColumn};

        try {
            cursor = SxSession.context.getContentResolver().query(selectedImage, projection, selection, selectionArgs,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(dataColumn);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Creates a temp image file depending on the provided name to store the new image in.
     *
     * @param name Name of the file
     * @return The temp image file with the provided name in the pictures directory
     * @throws IOException If the file fails to be created.
     */
    private File createImageFile(String name) throws IOException {
        File storageDir = Sx.getContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);

        // createTempFile appends generated characters before ".jpg", so the result never exactly
        // equals the display name. The prefix must be at least three characters long, so a missing
        // or shorter name is put after "IMG_". With a null storage directory, the system temp
        // directory is used.
        File image = File.createTempFile(
                name != null && name.length() >= 3 ? name : "IMG_" + (name != null ? name : ""),  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Handler for when image progress is updated (if an image is uploaded).
     *
     * @param PhotoId         The id of the photo
     * @param PercentComplete The percent completion of the upload
     */
    @Override
    public void ProgressUpdate(final int PhotoId, final int PercentComplete) {

        // PhotoId is used as the key into the session's uploading photos. Each report marks the
        // entry as uploading and stores the latest percentage.
        SxSession.currentlyUploadingPhotos.get(PhotoId).uploading = true;


        SxSession.currentlyUploadingPhotos.get(PhotoId).progress = PercentComplete;

        // The adapter refresh is posted to the UI thread, because views may only be touched
        // there. A fragment the user has left has no activity and no list to refresh.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.swapItems(imageList);
            }
        });
    }
}
