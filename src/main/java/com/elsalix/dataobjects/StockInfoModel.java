/*
 * Holds a partial stock name string, which the constructor leaves null.
 */
package com.elsalix.dataobjects;

public class StockInfoModel
{
	public String PartialStockName;

	public StockInfoModel()
	{ }
}
