package com.selbero.azimov.model;

/**
 * Cached values that may be cleared at any time.
 */
public class PrefsCache extends BasePrefs
{
    private static final PrefsCache INSTANCE = new PrefsCache();

    private PrefsCache()
    {
        super("prefs_cache");
    }

    public static PrefsCache getInstance()
    {
        return INSTANCE;
    }

    public void clearPrefsCache()
    {
        clearAll();
    }
}
