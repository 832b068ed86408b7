package com.selbero.azimov.interfaces;

import android.content.Context;

/**
 * Keeps the beacon services that the product registers and starts them.
 */
public interface BeaconServiceManager
{
    interface BeaconService
    {
        void start(Context context);
    }

    void addService(BeaconService service);
}
