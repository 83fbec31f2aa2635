/*
 * Wrapper holding one list of SxImage objects, null until assigned.
 */
package com.galvemex.dataobjects;

import java.util.ArrayList;

public class SxUnsynchedPhotoList {

    public ArrayList<SxImage> ImageList;

    public SxUnsynchedPhotoList() {

    }
}
