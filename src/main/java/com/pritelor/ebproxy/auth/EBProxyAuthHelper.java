/*
 * Converts between login credentials and proxy JSON. It builds the request body and uses Gson to
 * map a response object onto EBProxyAuthResponse.
 */
package com.pritelor.ebproxy.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.ebproxy.config.EBProxyConstants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.selbero.azimov.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EBProxyAuthHelper {

    private static final String TAG = EBProxyAuthHelper.class.getSimpleName();

    @NonNull
    public JSONObject createAuthRequestJson(String username, String password) {
        final JSONObject requestJson = new JSONObject();

        // A JSONException is logged and swallowed, so the caller may get an object missing one or
        // both fields, but never null.
        try {
            requestJson.put(EBProxyConstants.PAYLOAD_USERNAME, username);
            requestJson.put(EBProxyConstants.PAYLOAD_PASSWORD, password);
        } catch (JSONException e) {
            Log.d(TAG, "createAuthRequestJson: " + e.getMessage());
        }

        return requestJson;
    }

    @Nullable
    public EBProxyAuthResponse parseAuthResponse(@Nullable JSONObject jsonResponse) {
        EBProxyAuthResponse authResponse = null;

        // Null input and malformed JSON both give null. The JSONObject is turned back into a
        // string because Gson reads text here.
        try {
            if (jsonResponse != null) {
                Gson gson = new Gson();
                authResponse = gson.fromJson(jsonResponse.toString(), EBProxyAuthResponse.class);
            }
        } catch (JsonSyntaxException e) {
            Log.d(TAG, "parseAuthResponse: " + e.getMessage());
        }

        return authResponse;
    }
}
