/*
 * Groups session id, stock number, off-hire status, contract id and an all-items flag.
 */
package com.elsalix.dataobjects;

public class OffHireModel
{
    public String SessionId;
    public String StockNo;
    public int OffHireStatus;
    public int ContractId;
    public boolean AllItems;
}
