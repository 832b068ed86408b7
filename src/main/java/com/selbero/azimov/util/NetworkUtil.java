/*
 * Answers whether the device has a connected active network, and whether that network is Wi-Fi.
 * Both checks read the same active network info from the connectivity service and treat a missing
 * service or network as not connected.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selbero.azimov.Controller;

public class NetworkUtil
{
    /**
     * Uses the application context from Controller, so it needs no caller context.
     */
    public static boolean isInternetConnected()
    {
        NetworkInfo info = getActiveNetworkInfo(Controller.getContext());
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True only for a connected active network of the Wi-Fi type; a connected mobile network
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
