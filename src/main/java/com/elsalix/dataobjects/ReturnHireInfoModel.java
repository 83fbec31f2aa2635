/*
 * Extends SxReturnModel with a list of HireInfo rows; the list starts null.
 */
package com.elsalix.dataobjects;

import com.galvemex.dataobjects.SxReturnModel;

import java.util.ArrayList;

public class ReturnHireInfoModel extends SxReturnModel
{
    public ArrayList<HireInfo> HireInfoList;

	public ReturnHireInfoModel()
    { }
}
