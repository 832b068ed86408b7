package com.selbero.azimov.model;

import android.content.Context;

public class Model
{
    private static final String PREF_PID = "com.selbero.azimov.model.Model.PREF_PID";

    public static String getPid()
    {
        return PrefsGlobal.getInstance().get(PREF_PID, (String) null);
    }

    public static void setPid(String pid)
    {
        PrefsGlobal.getInstance().put(PREF_PID, pid);
    }

    public static void clearCurrentPid()
    {
        PrefsGlobal.getInstance().remove(PREF_PID);
    }

    public static String getAppFolder(Context context)
    {
        return context.getFilesDir().getPath();
    }

    /**
     * Called after a database was opened.
     *
     * @param dbUpdated true when a new or changed database was opened
     */
    public static void postOpenDatabase(Context context, boolean dbUpdated)
    {
        if (dbUpdated)
        {
            Database.cleanUpOldDBs();
        }
    }
}
