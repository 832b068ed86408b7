/*
 * Wraps one SQLCipher database opened read-write from a file. Every call except close works on the
 * handle that open set, so open must come first. close drops the handle, so a second close does
 * nothing.
 */
package com.selbero.azimov.util;

import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One SQLite database file.
 */
public class SqliteDB
{
    private SQLiteDatabase mDatabase;

    public void open(File file)
    {
        mDatabase = SQLiteDatabase.openDatabase(file.getPath(), "", null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void close()
    {
        if (mDatabase != null)
        {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * The caller owns the returned cursor and must close it; the text runs without bound
     * arguments.
     */
    public Cursor query(String sql)
    {
        return mDatabase.rawQuery(sql, null);
    }

    /**
     * @return the first column of the first row, null when there is none
     */
    public String queryString(String sql, String... args)
    {
        String value = null;
        // The args bind to the ? placeholders in order.
        Cursor cursor = mDatabase.rawQuery(sql, args);
        if (cursor.moveToFirst())
        {
            value = cursor.getString(0);
        }
        // Closed here, so callers get only the value.
        DatabaseUtil.closeCursor(cursor);
        return value;
    }

    public void execSQL(String sql)
    {
        mDatabase.execSQL(sql);
    }

    /**
     * Pair with endTransaction; changes are kept only if setTransactionSuccessful ran in between,
     * otherwise endTransaction rolls them back.
     */
    public void beginTransaction()
    {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        mDatabase.endTransaction();
    }

    public SQLiteDatabase getSQLiteDatabase()
    {
        return mDatabase;
    }
}
