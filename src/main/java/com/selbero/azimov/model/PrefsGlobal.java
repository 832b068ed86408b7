/*
 * The single instance for the app-wide file "prefs_global", created with the class; Model keeps
 * the pid in this file.
 */
package com.selbero.azimov.model;

/**
 * Preferences kept for the whole app.
 */
public class PrefsGlobal extends BasePrefs
{
    private static final PrefsGlobal INSTANCE = new PrefsGlobal();

    private PrefsGlobal()
    {
        super("prefs_global");
    }

    public static PrefsGlobal getInstance()
    {
        return INSTANCE;
    }
}
