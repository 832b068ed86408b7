package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.util.Util;

/**
 * A request to the platform's own API, carrying the platform user token once one is stored.
 */
public class EbApiRequest extends ApiRequest
{
    protected EbApiRequest(Context context, String url)
    {
        super(context, url);
        String token = Sync.getUserToken();
        if (Util.hasValue(token))
        {
            withHeader("Authorization", "Bearer " + token);
        }
    }

    public static EbApiRequest with(Context context, String url)
    {
        return new EbApiRequest(context, url);
    }
}
