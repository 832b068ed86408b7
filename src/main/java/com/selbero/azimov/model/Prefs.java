package com.selbero.azimov.model;

/**
 * The preferences of the current conference and user.
 */
public class Prefs extends BasePrefs
{
    private static final Prefs INSTANCE = new Prefs();

    private Prefs()
    {
        super("prefs");
    }

    public static Prefs getInstance()
    {
        return INSTANCE;
    }

    public static void clear()
    {
        INSTANCE.clearAll();
    }
}
