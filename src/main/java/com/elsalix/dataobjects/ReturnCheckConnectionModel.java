/*
 * Extends SxReturnModel with the server name and database name as two strings.
 */
package com.elsalix.dataobjects;

import com.galvemex.dataobjects.SxReturnModel;

public class ReturnCheckConnectionModel extends SxReturnModel
{
    public String serverName;
    public String databaseName;
}
