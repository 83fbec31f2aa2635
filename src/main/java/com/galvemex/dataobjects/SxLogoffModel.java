/*
 * Holds a single public SessionId string; the empty constructor leaves it null until assigned.
 */
package com.galvemex.dataobjects;

public class SxLogoffModel {
    public String SessionId;

    public SxLogoffModel(){

    }
}
