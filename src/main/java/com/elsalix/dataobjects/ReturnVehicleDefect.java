/*
 * Extends SxReturnModel with a VehDefectId, an Integer that starts as null.
 */
package com.elsalix.dataobjects;

import com.galvemex.dataobjects.SxReturnModel;

public class ReturnVehicleDefect extends SxReturnModel
{
    public Integer VehDefectId;

    public ReturnVehicleDefect()
    { }
}
