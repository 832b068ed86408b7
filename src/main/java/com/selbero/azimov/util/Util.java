/*
 * Holds small text and threading helpers.
 */
package com.selbero.azimov.util;

import android.os.Handler;
import android.os.Looper;

public class Util
{
    public static boolean hasValue(String string)
    {
        // Null, "" and whitespace-only text such as "  " all count as having no value.
        return !isEmptyOrWhiteSpaces(string);
    }

    public static boolean isEmptyOrWhiteSpaces(String string)
    {
        return string == null || string.trim().isEmpty();
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable)
    {
        // On the main thread the runnable runs before this returns; from any other thread it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
