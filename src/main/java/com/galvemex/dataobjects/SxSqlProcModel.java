/*
 * Stored procedure request: session id, procedure name and a list of parameters.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class SxSqlProcModel implements Serializable {

    public String SessionId;
    public String Name;
    public ArrayList<SxSqlProcParameter> Parameters;

    public SxSqlProcModel(){

    }
}
