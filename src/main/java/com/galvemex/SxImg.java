/*
 * Image helpers built on Android's bitmap, EXIF and media store APIs. Decoding takes sizes in dp,
 * converts them to pixels with SxFormat.convertDpToPixels, reads only the image bounds first,
 * picks a power-of-two sample size with calculateInSampleSize, then decodes for real; file
 * decoding can also rotate the result by the EXIF orientation from getCameraPhotoOrientation. The
 * GPS getters read EXIF latitude or longitude and turn them into signed decimal degrees through
 * convertToDegree. The other methods encode bitmaps as Base64 PNG, download a URL into a cache
 * file, register or remove gallery entries, and save, locate or delete files in the app's private
 * "temp" directory, shared by the last three methods.
 */
package com.galvemex;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SxImg {

    /**
     * PNG is lossless, so the quality 100 is ignored; Base64.DEFAULT wraps the output with line
     * breaks.
     */
    public static String convertToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees for the rotation cases only; flipped,
     * normal or missing orientation, and any failure to read the file, give 0.
     */
    public static int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * reqWidth and reqHeight are in dp; 0 for either skips downsampling, as calculateInSampleSize
     * then returns 1.
     */
    public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight, boolean keepAspect, boolean rotate) {
        int width = SxFormat.convertDpToPixels(reqWidth);
        int height = SxFormat.convertDpToPixels(reqHeight);
        Bitmap bitMap;
        if (keepAspect) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode fills only outWidth and outHeight, which the sample size needs,
            // without allocating pixels.
            options.inJustDecodeBounds = true;
            options.inScaled = true;
            BitmapFactory.decodeFile(fileName, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            // The second decode allocates the bitmap at 1/inSampleSize of the original size in
            // each dimension.
            options.inJustDecodeBounds = false;
            bitMap = BitmapFactory.decodeFile(fileName, options);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inScaled = true;
            BitmapFactory.decodeFile(fileName, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bitMap = BitmapFactory.decodeFile(fileName, options);
        }
        // Rotation applies only for 90, 180 or 270; createBitmap with filtering returns a new
        // rotated bitmap, with width and height swapped for 90 and 270.
        if (rotate) {
            int rotation = getCameraPhotoOrientation(fileName);
            if (rotation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
            }
        }

        return bitMap;
    }

    /**
     * Returns null on any failure, including a url without "http" in it, since indexOf then gives
     * -1 and substring throws inside the try.
     */
    public static Bitmap decodeSampledBitmapFromUrl(String url, int reqWidth, int reqHeight) {
        Bitmap returnBitmap = null;

        try {
            String imageUrlString = url.substring(url.indexOf("http"), url.length());
            URL imageURL = new URL(imageUrlString);
            InputStream is = imageURL.openStream();

            int width = SxFormat.convertDpToPixels(reqWidth);
            int height = SxFormat.convertDpToPixels(reqHeight);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inScaled = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = new URL(imageUrlString).openStream();
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            returnBitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
        }
        return returnBitmap;
    }

    /**
     * Returns 1 unless the image exceeds the request in either dimension. Otherwise it doubles
     * while both halves stay above the request: for 4000x3000 with a 500x500 request the halves
     * are 2000 and 1500, so 1 becomes 2 (1000 and 750 still above), then 4 (500 and 375 fail), and
     * 4 decodes at 1000x750, both sides at least the request.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        //zero values means that the image stays as it came out of the camera
        if (reqWidth == 0 || reqHeight == 0) {
            inSampleSize = 1;
        } else {
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    public static void addToImageGallery(File file) {

        ContentValues values = new ContentValues();

        // The DATA column holds the absolute path, which removeFromImageGalleryAndDelete later
        // matches to find this row; the MIME type is always JPEG here, whatever the file holds.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Sx.getContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void removeFromImageGalleryAndDelete(File file) {

        // Images.Media.DATA is the column which holds the absolute path of the media
        String[] retCol = {MediaStore.Images.Media._ID};   // get the id

        // Looks up media rows whose stored path equals this file's absolute path, returning only
        // their ids.
        Cursor cur = Sx.getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, retCol,
                MediaStore.Images.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);

        // Only the first matching row is deleted through its content URI; with no match nothing is
        // deleted. The cursor is closed on both branches.
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
            cur.close();

            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            Sx.getContext().getContentResolver().delete(uri, null, null);
        } else {
            cur.close();
        }
    }

    public static String getLatitudeFromImage(final String filePath) {
        String lat = null;
        // Paths starting with "http" are skipped and give null, as does an image lacking either
        // GPS tag or one that cannot be read.
        if (!filePath.startsWith("http")) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                String imageLat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String imageLatRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);

                if ((imageLat != null) && (imageLatRef != null)) {
                    lat = convertToDegree(imageLat, imageLatRef);
                }
            } catch (IOException e) {
            }
        }
        return lat;
    }

    public static String getLongitudeFromImage(final String filePath) {
        String longitude = null;
        // Same rules as getLatitudeFromImage, applied to the longitude tags.
        if (!filePath.startsWith("http")) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                String imageLong = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String imageLongRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                if ((imageLong != null) && (imageLongRef != null)) {
                    longitude = convertToDegree(imageLong, imageLongRef);
                }
            } catch (IOException e) {
            }
        }
        return longitude;
    }

    /**
     * Parses EXIF degrees, minutes and seconds rationals, e.g. "40/1,26/1,4614/100" with ref "N"
     * gives 40 + 26/60 + 46.14/3600, about 40.44615.
     */
    private static String convertToDegree(String stringDMS, String ref) {
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = Double.valueOf(stringD[0]);
        Double D1 = Double.valueOf(stringD[1]);
        Double FloatD = D0 / D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = Double.valueOf(stringM[0]);
        Double M1 = Double.valueOf(stringM[1]);
        Double FloatM = M0 / M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = Double.valueOf(stringS[0]);
        Double S1 = Double.valueOf(stringS[1]);
        Double FloatS = S0 / S1;

        // Stored as a Float, so the returned text keeps roughly seven significant digits.
        Float result = new Float(FloatD + FloatM / 60 + FloatS / 3600);
        // South and west references make the value negative, e.g. the same input with "W" gives
        // about -40.44615.
        if (ref.equals("S") || ref.equals("W"))
            result = result * (-1);

        return result.toString();
    }

    /**
     * Returns null only when the URL cannot be opened; after that it returns the cache file even
     * if copying fails part way.
     */
    public static File createImageFileFromURL(String url) {
        File imageFile = null;
        InputStream is;
        try {
            URL imageURL = new URL(url);
            is = imageURL.openStream();
        } catch (Exception e) {
            return imageFile;
        }
        try {
            //---create a temp file and place the image there---
            imageFile = new File(Sx.getContext().getCacheDir(),
                    "cacheFileAppeal" + ".srl");
            OutputStream output = new FileOutputStream(imageFile);

            try {
                try {
                    byte[] buffer = new byte[1024]; //the image file is buffered in chunks of 1024 bytes
                    int read;

                    // read returns -1 at end of stream; only the bytes filled in each pass are
                    // written.
                    while ((read = is.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }

                    output.flush();
                } finally {
                    output.close();
                }
            } catch (Exception e) {
            }
        } catch (FileNotFoundException e) {
        } finally {
            // The input stream is closed whether or not the copy succeeded.
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return imageFile;
    }

    /**
     * Writes the bitmap as PNG into the app-private "temp" directory, which getDir creates when
     * absent, then recycles it, so the caller must not draw that bitmap afterwards. Any failure is
     * swallowed.
     */
    public static void saveTempImageFile(final Bitmap image, String fileName) {
        try {
            ContextWrapper cw = new ContextWrapper(Sx.getContext().getApplicationContext());
            File directory = cw.getDir("temp", Context.MODE_PRIVATE);
            File file = new File(directory, fileName);
            FileOutputStream mFileOutStream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, mFileOutStream);
            mFileOutStream.flush();
            mFileOutStream.close();
            image.recycle();
        } catch (Exception e) {

        }
    }

    /**
     * Builds the path in the same directory saveTempImageFile writes to; the file itself is not
     * created.
     */
    public static File getTempFile(String fileName) {
        ContextWrapper cw = new ContextWrapper(Sx.getContext().getApplicationContext());
        File directory = cw.getDir("temp", Context.MODE_PRIVATE);
        return new File(directory, fileName);
    }

    /**
     * A missing file is left alone, so calling this twice does nothing the second time.
     */
    public static void deleteTempFile(String fileName) {
        ContextWrapper cw = new ContextWrapper(Sx.getContext().getApplicationContext());
        File directory = cw.getDir("temp", Context.MODE_PRIVATE);
        File file = new File(directory, fileName);
        if (file.exists()) {
            file.delete();
        }
    }
}
