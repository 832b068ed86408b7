/*
 * Stores an index favorite in the user-data database, inserting or replacing the row for the
 * index's serial with the given synced, active, date and source values.
 */
package com.selbero.azimov.model.userData;

import com.selbero.azimov.model.Index;
import com.selbero.azimov.services.FavoriteSyncApi.FavoriteObjectType;

public class IndexFavorites
{
    public static void addIndex(Index index, int synced, int active, String date, int source)
    {
        UserDataBase.putFavorite(FavoriteObjectType.index, index.getSerial(), synced, active, date, source);
    }
}
