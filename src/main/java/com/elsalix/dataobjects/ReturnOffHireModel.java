/*
 * Extends SxReturnModel with an Integer OffHireId, left null by the constructor.
 */
package com.elsalix.dataobjects;

import com.galvemex.dataobjects.SxReturnModel;

public class ReturnOffHireModel extends SxReturnModel
{
    public Integer OffHireId;

    public ReturnOffHireModel()
    { }
}
