/*
 * Serializable callback carrying a photo service call's result, call id and photo.
 */
package com.galvemex.interfaces;

import java.io.Serializable;

public interface SxPhotoServiceListener extends Serializable {
    void getResult(Object result, String callId, Integer photoId);

}
