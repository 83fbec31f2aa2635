/*
 * Connection-check result: server and database names, plus the inherited error fields.
 */
package com.galvemex.dataobjects;

public class SxReturnCheckConnectionModel extends SxReturnModel {

    public String serverName;
    public String databaseName;

    public SxReturnCheckConnectionModel() {

    }
}
