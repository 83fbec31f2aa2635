/*
 * Direct SQL read request: session id, table name, column name and where-clause text.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxSqlDirectModel implements Serializable {

    public String SessionId;
    public String TableName;
    public String ColumnName;

    public String WhereClause;

    public SxSqlDirectModel(){

    }
}
