/*
 * Adapts the base product for this app: each getAttendeeApi call returns a new NABAttendeeApi, and
 * beacon setup registers one Gimbal beacon service delegate with the manager.
 */
package com.norrafen.nabshow;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pritelor.ebproxy.EBProxyProductCustom;
import com.pritelor.gimbal.GimbalBeaconServiceDelegate;
import com.selbero.azimov.interfaces.BeaconServiceManager;
import com.selbero.azimov.services.AttendeeApi;

public class ProductCustom extends EBProxyProductCustom {

    protected ProductCustom(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public AttendeeApi getAttendeeApi() {
        // A new instance on each call, so callers do not share one NABAttendeeApi.
        return new NABAttendeeApi();
    }

    @Override
    protected void initBeaconServices(BeaconServiceManager beaconServiceManager) {
        beaconServiceManager.addService(new GimbalBeaconServiceDelegate());
    }
}
