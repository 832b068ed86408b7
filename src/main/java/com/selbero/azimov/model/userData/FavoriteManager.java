package com.selbero.azimov.model.userData;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.FavoriteSyncApi.FavoriteObjectType;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqliteDB;

/**
 * Keeps the user's favorites and maps local serials to the server's ids.
 */
public class FavoriteManager
{
    /**
     * @return the server's id of a local object, null when there is none
     */
    public String getOriginalSerialFromSerial(FavoriteObjectType type, long serial)
    {
        return queryString("SELECT original_serial FROM " + type.contentTable + " WHERE serial = ?", String.valueOf(serial));
    }

    /**
     * @return the local serial of a server id, -1 when there is none
     */
    public long getSerialFromOriginalSerial(FavoriteObjectType type, String originalSerial)
    {
        String serial = queryString("SELECT serial FROM " + type.contentTable + " WHERE original_serial = ?", originalSerial);
        return serial == null ? -1 : Long.parseLong(serial);
    }

    /**
     * Stores the event's favorite state; it counts as synced when it comes from the server.
     */
    public void updateEventFavorites(SyncFavorite<Event> favorite, int source, OnFinishListener onFinishListener)
    {
        UserDataBase.putFavorite(FavoriteObjectType.event, favorite.object.getSerial(), source == UserDataBase.SOURCE_SERVER ? 1 : 0,
                favorite.active, DateUtil.getDatetimeAsUtcIsoString(favorite.date), source);
        if (onFinishListener != null)
        {
            onFinishListener.onFinish(true);
        }
    }

    public void addAttendee(long serial, int synced, int active, String date, int source)
    {
        UserDataBase.putFavorite(FavoriteObjectType.attendee, serial, synced, active, date, source);
    }

    private static String queryString(String sql, String arg)
    {
        SqliteDB db = Database.getDB();
        return db == null ? null : db.queryString(sql, arg);
    }
}
