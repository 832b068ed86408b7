package com.selbero.azimov.model;

import android.support.annotation.NonNull;

import com.selbero.azimov.util.SqliteDB;

/**
 * A row of a content table of the conference database.
 */
public abstract class DataObject
{
    private final long mSerial;

    private final String mTable;

    protected DataObject(long serial, String table)
    {
        mSerial = serial;
        mTable = table;
    }

    public long getSerial()
    {
        return mSerial;
    }

    /**
     * @return the row's display type, "" when there is none
     */
    @NonNull
    public String getDetailsDisplayType()
    {
        SqliteDB db = Database.getDB();
        String displayType = db == null ? null
                : db.queryString("SELECT display_type FROM " + mTable + " WHERE serial = ?", String.valueOf(mSerial));
        return displayType == null ? "" : displayType;
    }
}
