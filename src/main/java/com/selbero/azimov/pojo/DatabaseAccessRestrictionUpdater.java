package com.selbero.azimov.pojo;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.Log;

import net.sqlcipher.SQLException;

/**
 * Resets the access restrictions of the conference database.
 */
public class DatabaseAccessRestrictionUpdater
{
    private static final String TAG = DatabaseAccessRestrictionUpdater.class.getSimpleName();

    /**
     * @param dbUpdated true when the opened database replaced the previous one: its access
     *                  restrictions are cleared
     */
    public void resetTable(boolean dbUpdated)
    {
        if (dbUpdated)
        {
            try
            {
                Database.getDB().execSQL("DELETE FROM access_restrictions");
            }
            catch (SQLException e)
            {
                Log.w(TAG, "resetTable: " + e.getMessage());
            }
        }
    }
}
