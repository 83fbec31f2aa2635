/*
 * Pairs a session id and an int MbwId with longitude, latitude and a date-time, each kept as a
 * string.
 */
package com.galvemex.dataobjects;

public class SxMarkAcknowledgeModel {
        public String SessionId;
        public int MbwId;
        public String Longitude;
        public String Latitude;
        public String DateAndTime;

    public SxMarkAcknowledgeModel(){

    }
}
