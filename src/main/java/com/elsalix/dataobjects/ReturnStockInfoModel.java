/*
 * Extends SxReturnModel with a StockInfo list that stays null until assigned.
 */
package com.elsalix.dataobjects;

import com.galvemex.dataobjects.SxReturnModel;

import java.util.ArrayList;

public class ReturnStockInfoModel extends SxReturnModel
{
	public ArrayList<StockInfo> StockInfoList;

	public ReturnStockInfoModel()
	{ }
}
