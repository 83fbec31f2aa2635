/*
 * Photo sync result: a nullable MbfId, plus the inherited error fields.
 */
package com.galvemex.dataobjects;

public class SxReturnSynchPhotoModel extends SxReturnModel {

    public Integer MbfId;

    public SxReturnSynchPhotoModel() {

    }
}
