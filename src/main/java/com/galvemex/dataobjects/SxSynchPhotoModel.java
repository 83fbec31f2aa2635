/*
 * Photo sync request that pairs a session id with a single SxImage.
 */
package com.galvemex.dataobjects;

public class SxSynchPhotoModel {

    public String SessionId;

    public SxImage Image;

    public SxSynchPhotoModel() {

    }
}
