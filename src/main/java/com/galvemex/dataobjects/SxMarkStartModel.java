/*
 * Has the same public fields as SxMarkEnrouteModel: session id, Set flag, string coordinates,
 * MbwId and date-time.
 */
package com.galvemex.dataobjects;

public class SxMarkStartModel {
    public String SessionId;
    public boolean Set;
    public String Latitude;
    public String Longitude;
    public int MbwId;
    public String DateAndTime;

    public SxMarkStartModel(){

    }
}
