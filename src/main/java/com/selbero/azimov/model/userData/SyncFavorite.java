package com.selbero.azimov.model.userData;

import java.util.Date;

/**
 * A favorite state of an object at a date; active 0 is a removal.
 */
public class SyncFavorite<T>
{
    public final Date date;

    public final T object;

    public final int active;

    public SyncFavorite(Date date, T object, int active)
    {
        this.date = date;
        this.object = object;
        this.active = active;
    }
}
