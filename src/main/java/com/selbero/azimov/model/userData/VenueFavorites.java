/*
 * Stores a venue favorite in the user-data database, inserting or replacing the row for the
 * venue's serial with the given synced, active, date and source values.
 */
package com.selbero.azimov.model.userData;

import com.selbero.azimov.model.Venue;
import com.selbero.azimov.services.FavoriteSyncApi.FavoriteObjectType;

public class VenueFavorites
{
    public static void addVenue(Venue venue, int synced, int active, String date, int source)
    {
        UserDataBase.putFavorite(FavoriteObjectType.venue, venue.getSerial(), synced, active, date, source);
    }
}
