/*
 * Logon result: session id, server and database names, service version, expiry warning text and a
 * logged-on flag.
 */
package com.galvemex.dataobjects;

public class SxReturnLogonModel extends SxReturnModel {

    public String SessionId;

    public String ServerName;
    public String DBName;
    public String WSVersion;
    public String ExpiryWarningDate;
    public boolean isLoggedOn;

    public SxReturnLogonModel() {

    }
}
