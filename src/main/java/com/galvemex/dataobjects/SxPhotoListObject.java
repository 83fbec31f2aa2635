/*
 * Serializable holder that pairs an SxImage with an id, a progress value and an uploading flag,
 * all public.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxPhotoListObject implements Serializable {

    public  int id;
    public  int progress;
    public  boolean uploading;
    public SxImage image;
}
