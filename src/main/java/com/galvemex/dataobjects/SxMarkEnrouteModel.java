/*
 * Carries a session id, a Set flag, string coordinates, an MbwId and a date-time string.
 */
package com.galvemex.dataobjects;

public class SxMarkEnrouteModel {
    public String SessionId;
    public boolean Set;
    public String Latitude;
    public String Longitude;
    public int MbwId;
    public String DateAndTime;

    public SxMarkEnrouteModel(){

    }
}
