/*
 * Mark-started result: start time text, plus nullable travel hours and minutes.
 */
package com.galvemex.dataobjects;

public class SxReturnMarkStartedModel extends SxReturnModel {

    public String StartTime;
    public Integer TimeTravelHrs;
    public Integer TimeTravelMins;

    public SxReturnMarkStartedModel() {

    }
}
