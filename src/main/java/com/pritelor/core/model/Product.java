package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pritelor.core.http.HttpMessageHandler;
import com.selbero.azimov.interfaces.BeaconServiceManager;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.util.Log;

/**
 * The product that the app builds on the platform, created once at start.
 */
public abstract class Product {

    private static Product sInstance;

    private final HttpMessageHandler mHttpMessageHandler = new HttpMessageHandler();

    protected Product(Context context) {
        sInstance = this;
    }

    public static Product getInstance() {
        return sInstance;
    }

    public HttpMessageHandler getHttpMessageHandler() {
        return mHttpMessageHandler;
    }

    @NonNull
    public abstract AttendeeApi getAttendeeApi();

    @NonNull
    public abstract FavoriteSyncApi getFavoriteSyncApi();

    /**
     * Registers the product's beacon services; by default it has none.
     */
    protected void initBeaconServices(BeaconServiceManager beaconServiceManager) {
        Log.i("Product", "No beacon services");
    }
}
