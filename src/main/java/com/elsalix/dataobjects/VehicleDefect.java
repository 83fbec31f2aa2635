/*
 * Pairs a session id with a RegNo string; both start null.
 */
package com.elsalix.dataobjects;

public class VehicleDefect
{
    public String SessionId;
    public String RegNo;
    public VehicleDefect()
    { }
}
