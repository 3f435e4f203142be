/*
 * Thin wrapper over an Android Cursor: it forwards row movement and close, and it looks up a
 * column's index by name on every read.
 */
package com.lorlemex.dao;

import android.database.Cursor;

/**
 * Reads the wrapped cursor's columns by name.
 */
public class FMCursor {

    private final Cursor cursor;

    public FMCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public void close() {
        cursor.close();
    }

    public long longForColumn(String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column instead of
        // returning -1, so a misspelt name fails at once.
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public int intForColumn(String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Null for SQL NULL.
     */
    public String stringForColumn(String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
