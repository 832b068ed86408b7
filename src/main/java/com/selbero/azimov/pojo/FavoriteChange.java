/*
 * Carries the data objects whose favorite state changed, as one event object; FavoriteSyncApi
 * posts it on the bus, and the list is held as passed in.
 */
package com.selbero.azimov.pojo;

import com.selbero.azimov.model.DataObject;

import java.util.List;

/**
 * Posted when favorites changed.
 */
public class FavoriteChange
{
    public final List<FavoriteInfo> favorites;

    public FavoriteChange(List<FavoriteInfo> favorites)
    {
        this.favorites = favorites;
    }

    public static class FavoriteInfo
    {
        public final DataObject dataObject;

        public FavoriteInfo(DataObject dataObject)
        {
            this.dataObject = dataObject;
        }
    }
}
