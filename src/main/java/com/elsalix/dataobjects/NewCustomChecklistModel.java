/*
 * Holds a session id together with two integer ids, CqsId and MbwId.
 */
package com.elsalix.dataobjects;

public class NewCustomChecklistModel
{
    public String SessionId;
    public int CqsId;
    public int MbwId;
}
