package com.selbero.azimov.services;

import android.database.Cursor;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.SQLException;

/**
 * Reads the favorites to send, through the user data attached to the conference database.
 */
public class SyncPackage
{
    private static final String TAG = SyncPackage.class.getSimpleName();

    /**
     * @return the unsynced favorites of a type: rowid, serial, date, active; null without a database
     */
    public Cursor getUnsyncedExternalByType(FavoriteSyncApi.FavoriteObjectType type)
    {
        SqliteDB db = Database.getDB();
        try
        {
            return db == null ? null : db.query("SELECT rowid, serial, date, active FROM userdata." + type.favoritesTable + " WHERE synced = 0");
        }
        catch (SQLException e)
        {
            Log.w(TAG, "getUnsyncedExternalByType: " + e.getMessage());
            return null;
        }
    }
}
