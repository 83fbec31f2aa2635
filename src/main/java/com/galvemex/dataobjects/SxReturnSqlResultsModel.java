/*
 * Result carrying SQL rows as a list of SxSqlRow, plus the inherited error fields.
 */
package com.galvemex.dataobjects;

import java.util.ArrayList;

public class SxReturnSqlResultsModel extends SxReturnModel {
    public ArrayList<SxSqlRow> sqlValues;

    public SxReturnSqlResultsModel() {

    }
}
