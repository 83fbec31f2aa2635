package com.galvemex.interfaces;

/**
 * Allows an Activity to know on which percentage complete each individual image is for each job
 */
public interface SxProgressListener {
    /**
     * Called as the upload of a photo progresses
     * @param PhotoId used to display the photo in SxUnsynchedPhotos so we can find out what the
     *                progress is for each photo
     * @param PercentComplete the percentage the systems have completed the upload for this photo
     */
    void ProgressUpdate(int PhotoId, int PercentComplete);
}
