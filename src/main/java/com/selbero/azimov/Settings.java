/*
 * Looks up product settings by key. A value in the SharedPreferences file "settings" wins;
 * otherwise the value comes from the asset settings.json, which is parsed once and cached in
 * sShipped. The typed getters all go through getString, which turns the raw value into text with
 * String.valueOf, so a JSON number or boolean is parsed back from its text. A JSON null counts as
 * unset and yields the default.
 */
package com.selbero.azimov;

import android.content.SharedPreferences;

import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product's settings: the settings file shipped in the assets, overridden by the values of the
 * SharedPreferences file "settings".
 */
public class Settings
{
    private static final String TAG = Settings.class.getSimpleName();

    private static final String SETTINGS_FILE = "settings.json";

    private static final String PREFS_NAME = "settings";

    private static JSONObject sShipped;

    private static synchronized Object get(String key)
    {
        // Checked on every call, so a preference written at runtime overrides the shipped value
        // immediately.
        SharedPreferences prefs = Controller.getContext().getSharedPreferences(PREFS_NAME, 0);
        if (prefs.contains(key))
        {
            // getAll keeps the stored type, whether it is a String, an int, a boolean or another
            // type.
            return prefs.getAll().get(key);
        }
        if (sShipped == null)
        {
            try
            {
                sShipped = new JSONObject(DataUtil.stringFromStream(Controller.getContext().getAssets().open(SETTINGS_FILE)));
            }
            catch (IOException | JSONException e)
            {
                Log.e(TAG, "Could not read " + SETTINGS_FILE, e);
                // An unreadable or malformed asset leaves an empty object, so every key falls back
                // to its default and the file is not read again.
                sShipped = new JSONObject();
            }
        }
        Object value = sShipped.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    public static String getString(String key)
    {
        return getString(key, (String) null);
    }

    public static String getString(String key, String defaultValue)
    {
        Object value = get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static String getString(String key, int defaultResId)
    {
        return getString(key, Controller.getContext().getString(defaultResId));
    }

    public static Long getLong(String key, Long defaultValue)
    {
        String value = getString(key);
        // The text must be a whole number; "3600" gives 3600, while other text throws
        // NumberFormatException.
        return value == null ? defaultValue : Long.valueOf(value);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        String value = getString(key);
        // Only "true", in any letter case, gives true; any other text, such as "yes", gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static JSONArray getJSONArray(String key, String defaultJson)
    {
        try
        {
            // The default is JSON text and is parsed like a stored value; text that is not a JSON
            // array gives an empty array.
            return new JSONArray(getString(key, defaultJson));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Not a JSON array: " + key, e);
            return new JSONArray();
        }
    }
}
