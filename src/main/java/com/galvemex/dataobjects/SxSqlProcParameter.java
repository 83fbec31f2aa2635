/*
 * One procedure parameter: its name, a value of any type, a length held as text and a mandatory
 * flag.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxSqlProcParameter implements Serializable {

    public String Name;
    public Object Value;
    public String Length;
    public boolean IsMandatory;

    public SxSqlProcParameter(){

    }
}
