/*
 * Holds one hire line: contract, site, stock number, quantity, off-hire status and customer.
 */
package com.elsalix.dataobjects;

public class HireInfo
{
    public int ContractId;
    public int SiteId;
    public String ContractNo;
    public String SiteName;
    public String StockNo;
    public Double Qty;
    public int OffHireStatus;
    public int CstId;
    public String CstName;
}
