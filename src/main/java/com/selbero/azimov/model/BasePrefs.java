/*
 * Wraps one named private SharedPreferences file with typed get, put and remove calls. Every write
 * uses commit, so it is stored synchronously before the call returns. The file is fetched from
 * Controller's context on each call, so Controller must have set that context first.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;

/**
 * A SharedPreferences file of the app.
 */
public abstract class BasePrefs
{
    private final String mName;

    protected BasePrefs(String name)
    {
        mName = name;
    }

    protected SharedPreferences prefs()
    {
        return Controller.getContext().getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public int get(String key, int defaultValue)
    {
        return prefs().getInt(key, defaultValue);
    }

    public long get(String key, long defaultValue)
    {
        return prefs().getLong(key, defaultValue);
    }

    public String get(String key, String defaultValue)
    {
        return prefs().getString(key, defaultValue);
    }

    public void put(String key, int value)
    {
        // Each key holds one type, and reading it back with a getter of another type throws
        // ClassCastException.
        prefs().edit().putInt(key, value).commit();
    }

    public void put(String key, long value)
    {
        prefs().edit().putLong(key, value).commit();
    }

    public void put(String key, String value)
    {
        prefs().edit().putString(key, value).commit();
    }

    public void remove(String key)
    {
        prefs().edit().remove(key).commit();
    }

    protected void clearAll()
    {
        prefs().edit().clear().commit();
    }
}
