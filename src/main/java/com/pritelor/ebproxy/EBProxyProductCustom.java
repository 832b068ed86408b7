/*
 * Product variant that supplies proxy-backed services. Each call to getAttendeeApi or
 * getFavoriteSyncApi returns a new EBProxyAttendeeApi or EBProxyFavoriteSyncApi rather than a
 * shared instance.
 */
package com.pritelor.ebproxy;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pritelor.core.model.Product;
import com.pritelor.ebproxy.auth.EBProxyAttendeeApi;
import com.pritelor.ebproxy.favs.EBProxyFavoriteSyncApi;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;

public class EBProxyProductCustom extends Product {

    protected EBProxyProductCustom(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public AttendeeApi getAttendeeApi() {
        return new EBProxyAttendeeApi();
    }

    @NonNull
    @Override
    public FavoriteSyncApi getFavoriteSyncApi() {
        return new EBProxyFavoriteSyncApi();
    }
}
