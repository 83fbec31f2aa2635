/*
 * Holds one stock item's number, name and description, all null when constructed.
 */
package com.elsalix.dataobjects;

public class StockInfo
{
    public String StockNo;
    public String StockName;
    public String StockDescription;

	public StockInfo()
	{ }
}
