/*
 * Builds signed requests to the proxy. createApiRequestForEndpoint takes the current pid and a
 * fresh random UUID, builds the endpoint URL from the configured host, and adds an X-UUID header
 * plus an X-EB-Authorization header holding an HMAC-SHA256 of "uuid:pid". The same pid goes into
 * both the URL path and the signed string, so the signature is tied to the path the request is
 * sent to.
 */
package com.pritelor.ebproxy;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.pritelor.ebproxy.config.EBProxyConfig;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EBProxyAPIRequestFactory {

    private static final String TAG = EBProxyAPIRequestFactory.class.getSimpleName();

    private static final String EB_PROXY_HMAC_KEY = "YOUR_EB_PROXY_HMAC_KEY";

    private static final String EB_PROXY_HMAC_ALGO = "HmacSHA256";

    private static final String HEADER_UUID = "X-UUID";

    private static final String HEADER_EB_AUTH = "X-EB-Authorization";

    /**
     * Its host is read on every getUrl call, so a changed host setting affects only requests built
     * after the change.
     */
    private final EBProxyConfig mConfig;

    public EBProxyAPIRequestFactory(EBProxyConfig config) {
        mConfig = config;
    }

    public ApiRequest createApiRequestForEndpoint(EBProxyEndpoint endpoint) {

        String pid = Model.getPid();
        // A new UUID for each request makes every signature differ, even when the pid is the same.
        String uuid = UUID.randomUUID().toString();

        ApiRequest apiRequest = ApiRequest.with(Controller.getContext(), getUrl(endpoint, pid));
        populateHeaders(apiRequest, uuid, pid);

        return apiRequest;
    }

    private void populateHeaders(ApiRequest apiRequest, String uuid, String pid) {
        Map<String, String> headerMap = getProxyHeaders(uuid, pid);
        for (Map.Entry<String, String> headerEntry : headerMap.entrySet()) {
            apiRequest.withHeader(headerEntry.getKey(), headerEntry.getValue());
        }
    }

    /**
     * Appends the segments v1, the endpoint's method and the pid in that order, so AUTH with pid P
     * gives host/v1/auth/P. An empty or null host yields an empty string instead of a URL.
     */
    @NonNull
    @VisibleForTesting
    public String getUrl(@NonNull EBProxyEndpoint endpoint, String pid) {

        String baseEndpointUrl = mConfig.host();

        String fullEndpointUrl = "";

        if (!TextUtils.isEmpty(baseEndpointUrl)) {
            fullEndpointUrl = Uri.parse(baseEndpointUrl)
                    .buildUpon()
                    .appendPath("v1")
                    .appendPath(endpoint.method)
                    .appendPath(pid)
                    .build()
                    .toString();
        }

        return fullEndpointUrl;
    }

    @NonNull
    @VisibleForTesting
    public Map<String, String> getProxyHeaders(String uuid, String pid) {
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put(HEADER_UUID, uuid);
        headerMap.put(HEADER_EB_AUTH, getHMACValue(uuid, pid));

        return headerMap;
    }

    /**
     * Returns null if the algorithm is unavailable or the key is rejected. The error is only
     * logged, so getProxyHeaders then maps the auth header to null.
     */
    @Nullable
    private String getHMACValue(String uuid, String pid) {
        String hmacValue = null;

        try {
            hmacValue = MathUtil.hmac(EB_PROXY_HMAC_KEY, uuid + ":" + pid, EB_PROXY_HMAC_ALGO);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Log.d(TAG, "Error generating HMAC key: " + e.getMessage());
        }

        return hmacValue;
    }
}
