/*
 * Stand-in for the Gimbal beacon SDK's delegate: there is no beacon SDK or hardware here, so starting
 * it only logs that beacon monitoring started.
 */
package com.pritelor.gimbal;

import android.content.Context;

import com.selbero.azimov.interfaces.BeaconServiceManager;
import com.selbero.azimov.util.Log;

public class GimbalBeaconServiceDelegate implements BeaconServiceManager.BeaconService {

    @Override
    public void start(Context context) {
        Log.i("GimbalBeaconService", "Beacon monitoring started (stand-in, no beacon SDK)");
    }
}
