package com.selbero.azimov.model.userData;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.FavoriteSyncApi.FavoriteObjectType;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The user's own data, beside the conference database: a favorites table per favorite type, a row
 * per favorited serial.
 */
public class UserDataBase
{
    public static final int SOURCE_DEVICE = 0;

    public static final int SOURCE_SERVER = 2;

    private static SQLiteDatabase sDb;

    public static File getFile()
    {
        return new File(Model.getAppFolder(Controller.getContext()), "userdata.sqlite");
    }

    /**
     * @return the user-data database, created with its tables on first use
     */
    public static synchronized SQLiteDatabase getDb()
    {
        File file = getFile();
        if (sDb == null || !sDb.isOpen() || !file.getPath().equals(sDb.getPath()))
        {
            sDb = SQLiteDatabase.openOrCreateDatabase(file, "", null);
            for (FavoriteObjectType type : FavoriteObjectType.values())
            {
                sDb.execSQL("CREATE TABLE IF NOT EXISTS " + type.favoritesTable + " (serial INTEGER PRIMARY KEY, "
                        + "synced INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 1, date TEXT, "
                        + "source INTEGER NOT NULL DEFAULT 0)");
            }
        }
        return sDb;
    }

    /**
     * Inserts or replaces the favorite row of a serial.
     */
    static void putFavorite(FavoriteObjectType type, long serial, int synced, int active, String date, int source)
    {
        getDb().execSQL("INSERT OR REPLACE INTO " + type.favoritesTable + " (serial, synced, active, date, source) "
                + "VALUES (?, ?, ?, ?, ?)", new Object[]{serial, synced, active, date, source});
    }
}
