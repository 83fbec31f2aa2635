package com.galvemex.interfaces;

import android.graphics.Bitmap;

/**
 * Indicates that an image has been downloaded.
 */
public interface SxImageDownloadListener {
    /**
     * Called after the image has been downloaded from the server.
     * @param tag The tag identifying the request
     * @param bitmap the image which was downloaded
     */
    void ImageDownloaded(String tag, Bitmap bitmap);
}
