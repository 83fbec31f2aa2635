/*
 * Email request result: a sent flag, plus the inherited error fields.
 */
package com.galvemex.dataobjects;

public class SxReturnEmailModel extends SxReturnModel {

    public boolean EmailSent;

    public SxReturnEmailModel() {

    }
}
