/*
 * Sends the user's unsynced favorites to the platform API and marks those the server accepts as
 * synced. syncFavorites moves the work to a pool thread; sendSyncRequest then reads, for each
 * favorite type, rows with synced = 0 from the user-data tables through SyncPackage. These rows go
 * as one JSON array, and the request runs on a further pool thread. Its answer lists accepted type
 * and serial pairs, and each one sets synced = 1 in the matching favorites table. The caller's
 * listener and then a bus event report whether an accepted list came back.
 */
package com.selbero.azimov.services;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FavoriteManager;
import com.selbero.azimov.model.userData.UserDataBase;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.util.DatabaseUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the user's favorites; this base syncs them with the platform API.
 */
public abstract class FavoriteSyncApi
{
    /**
     * Each constant's name() is sent as the "type" field and read back with valueOf from the
     * answer, so renaming a constant changes what the server sees and accepts.
     */
    public enum FavoriteObjectType
    {
        event("events", "EventFavorites"),
        index("indexes", "IndexFavorites"),
        venue("venues", "VenueFavorites"),
        attendee("attendees", "AttendeeFavorites");

        /** The conference database's table of the objects. */
        public final String contentTable;

        /** The user-data database's table of their favorites. */
        public final String favoritesTable;

        FavoriteObjectType(String contentTable, String favoritesTable)
        {
            this.contentTable = contentTable;
            this.favoritesTable = favoritesTable;
        }
    }

    /**
     * Posted on the bus when a sync ended.
     */
    public static class OnFavoriteSyncFinished
    {
        public final boolean success;

        public OnFavoriteSyncFinished(boolean success)
        {
            this.success = success;
        }
    }

    protected final FavoriteManager mFavoriteManager = new FavoriteManager();

    /**
     * Starts a sync of the favorites on a background thread.
     */
    public void syncFavorites(@Nullable final OnFinishListener onFinishListener)
    {
        ThreadManager.getInstance().run(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the pool thread, which reads the local tables before the HTTP request is
                // handed to yet another pool thread.
                sendSyncRequest(onFinishListener);
            }
        });
    }

    /**
     * Sends the unsynced favorites to the platform API and marks those its answer accepted as
     * synced.
     */
    protected void sendSyncRequest(@Nullable final OnFinishListener onFinishListener)
    {
        JSONArray favorites = new JSONArray();
        for (FavoriteObjectType type : FavoriteObjectType.values())
        {
            // Column 0 is rowid and is not sent; columns 1 to 3 are serial, date and active, read
            // by position below.
            Cursor cursor = new SyncPackage().getUnsyncedExternalByType(type);
            // A null cursor, when no conference database is open or the query fails, just skips
            // that type.
            while (cursor != null && cursor.moveToNext())
            {
                Map<String, Object> favorite = new HashMap<>();
                favorite.put("type", type.name());
                favorite.put("serial", cursor.getLong(1));
                favorite.put("date", cursor.getString(2));
                favorite.put("active", cursor.getInt(3));
                favorites.put(new JSONObject(favorite));
            }
            DatabaseUtil.closeCursor(cursor);
        }

        // appendPath encodes the project id as one path segment below "api/favorites".
        String url = Uri.parse(EbApiEndpoint.getBaseUrl()).buildUpon().appendEncodedPath("api/favorites")
                .appendPath(Model.getPid()).build().toString();
        // The body is {"favorites": [...]}; it is sent even when no type had unsynced rows, as an
        // empty array.
        EbApiRequest.with(Controller.getContext(), url)
                .withValues(Collections.<String, Object>singletonMap("favorites", favorites))
                .withRequestAsJSON()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener()
                {
                    @Override
                    public void onJsonObjectReady(boolean isSuccess, @Nullable JSONObject response)
                    {
                        // A failed call, a non-object answer or a missing "accepted" key all leave
                        // this null, which the listener and bus event report as false.
                        JSONArray accepted = isSuccess && response != null ? response.optJSONArray("accepted") : null;
                        for (int i = 0; accepted != null && i < accepted.length(); i++)
                        {
                            JSONObject favorite = accepted.optJSONObject(i);
                            // Each accepted entry picks its table by type name and marks the row
                            // with that serial as synced, so rows not in the answer stay unsynced
                            // for the next sync.
                            UserDataBase.getDb().execSQL("UPDATE " + FavoriteObjectType.valueOf(favorite.optString("type")).favoritesTable
                                    + " SET synced = 1 WHERE serial = ?", new Object[]{favorite.optLong("serial")});
                        }
                        if (onFinishListener != null)
                        {
                            onFinishListener.onFinish(accepted != null);
                        }
                        // Posted after the listener returns, from the request's pool thread.
                        BusProvider.post(new OnFavoriteSyncFinished(accepted != null));
                    }
                })
                .startRequest();
    }

    protected void sendFavoriteChangeEvent(List<FavoriteChange.FavoriteInfo> changedObjects)
    {
        BusProvider.post(new FavoriteChange(changedObjects));
    }
}
