/*
 * Groups a user name, client info, device id and client date as public strings.
 */
package com.galvemex.dataobjects;

public class SxLogonModel {
    public String UserName;
    public String ClientInfo;
    public String DeviceId;
    public String ClientDate;

    public SxLogonModel(){

    }
}
