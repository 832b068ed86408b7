/*
 * Gives the API host from the API_xomo_host setting; it is null when the setting is unset.
 */
package com.selbero.azimov.message;

import com.selbero.azimov.Settings;

public class EbApiEndpoint
{
    public static String getBaseUrl()
    {
        return Settings.getString("API_xomo_host");
    }
}
