package com.galvemex.dataobjects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of a RunSProcForData result: {"Columns":[{"Type":"Int32","Value":"12"}, ...]}. Each value
 * travels as text with its type name, so getValue() gives back a typed value.
 */
public class SxSqlRow implements Serializable {

    public ArrayList<Column> Columns;

    public Column getColumnAtIndex(int index) {
        return Columns.get(index);
    }

    public static class Column implements Serializable {
        public String Type;
        public String Value;

        /**
         * Integer for Int32/Int16/Byte, Long for Int64, Double for Decimal/Double/Single, Boolean
         * for Boolean, and the text for any other type. A null value stays null.
         */
        public Object getValue() {
            if (Value == null || Type == null)
                return Value;
            if (Type.equals("Int32") || Type.equals("Int16") || Type.equals("Byte"))
                return Integer.valueOf(Value);
            if (Type.equals("Int64"))
                return Long.valueOf(Value);
            if (Type.equals("Decimal") || Type.equals("Double") || Type.equals("Single"))
                return Double.valueOf(Value);
            if (Type.equals("Boolean"))
                return Boolean.valueOf(Value);
            return Value;
        }
    }
}
