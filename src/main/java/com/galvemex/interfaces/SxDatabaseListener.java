package com.galvemex.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * Indicates that the Database has been created.
 */
public interface SxDatabaseListener {
    /**
     * Call back used once the Database has been created.
     * @param database Database
     */
    void DatabasePrepared(SQLiteDatabase database);
}
