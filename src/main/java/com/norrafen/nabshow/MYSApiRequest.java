/*
 * Sends requests to the show API with a bearer token from Sync's external token store, and gets a
 * new token when the stored one is stale. startRequest checks the stored token first and fetches a
 * new one before sending if it fails the check; onFinish does the same for a failed 401 reply. A
 * refresh stores the token, the show code it was issued for and an expiry, resets the
 * Authorization header and reruns this request on ThreadManager. mTokenRefreshAttempts allows two
 * refresh replies per instance, after which the request is sent with whatever token is stored.
 */
package com.norrafen.nabshow;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.util.Log;
import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.Util;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class MYSApiRequest extends ApiRequest {

    private static final String TAG = MYSApiRequest.class.getSimpleName();

    /**
     * Preference key for the show code the stored token was fetched under; a token from another
     * show code counts as invalid.
     */
    private static final String PREFS_MYS_ACCESS_TOKEN_SHOW_CODE = "PREFS_MYS_ACCESS_TOKEN_SHOW_CODE";

    private final NABHelper mHelper = new NABHelper();

    /**
     * Counts refresh replies, failed or not; no further refresh is started once it reaches 2.
     */
    private int mTokenRefreshAttempts = 0;

    protected MYSApiRequest(String url) {
        super(Controller.getContext(), url);

        // Uses the token stored when the request is built; refreshToken replaces this header after
        // a new token arrives.
        withHeader("Authorization", "bearer " + getAccessToken());
    }

    @Override
    public ApiRequest withJsonArrayListener(final OnJsonArrayListener onJsonArrayListener) {
        withStringListener(new OnStringListener() {
            @Override
            public void onStringReady(boolean isSuccess, String response, boolean isNewThread) {
                JSONArray array = null;
                // An empty response leaves array null with isSuccess unchanged; a parse failure
                // also gives null but forces isSuccess to false.
                if (!TextUtils.isEmpty(response)) {
                    // Skip any leading content before the JSON array
                    if (!response.startsWith("[") && response.contains("[")) {
                        // E.g. 'ok[{"a":1}]' becomes '[{"a":1}]'; a response with no '[' is parsed
                        // as it is.
                        response = response.substring(response.indexOf("["));
                    }

                    try {
                        array = new JSONArray(response);
                    } catch (JSONException e) {
                        Log.w(TAG, "Error when parsing JSON Array: " + response + " : " + e.getMessage());
                        isSuccess = false;
                    }
                }

                if (onJsonArrayListener != null) {
                    onJsonArrayListener.onJsonArrayReady(isSuccess, array);
                }
            }
        });
        return this;
    }

    @Override
    public void startRequest() {
        // After two refresh replies the request is sent even with an invalid token, so refreshing
        // cannot repeat without end.
        if (isAccessTokenValid() || mTokenRefreshAttempts >= 2) {
            super.startRequest();
        } else {
            refreshToken();
        }
    }

    @Override
    protected void onFinish(boolean isSuccess) {
        // Only a failed 401 reply starts a refresh; other results finish normally.
        if (!isSuccess && getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && mTokenRefreshAttempts < 2) {
            refreshToken();
        } else {
            super.onFinish(isSuccess);
        }
    }

    private void refreshToken() {
        ApiRequest
                .with(Controller.getContext(), mHelper.getTokenUrl())
                .withBasicAuth(mHelper.config().basicUsername(), mHelper.config().basicPassword())
                .asGet()
                .withJsonArrayListener(new OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean isSuccess, @Nullable JSONArray response) {
                        // Counted before the result is checked, so a failed refresh also uses up
                        // an attempt.
                        mTokenRefreshAttempts++;

                        boolean success = isSuccess && response != null;
                        if (success) {
                            String accessToken = parseAccessToken(response);
                            if (!TextUtils.isEmpty(accessToken)) {
                                setAccessToken(accessToken);
                                setAccessTokenExpiry();
                            } else {
                                success = false;
                            }
                        }

                        if (success) {
                            withHeader("Authorization", "bearer " + getAccessToken());
                            ThreadManager.getInstance().run(new Runnable() {
                                @Override
                                public void run() {
                                    MYSApiRequest.this.run();
                                }
                            });
                        } else {
                            // Calls the base onFinish directly, skipping this class's override, so
                            // a failed refresh ends the request without another 401 check.
                            MYSApiRequest.super.onFinish(false);
                        }
                    }
                }).startRequest();
    }

    @Nullable
    private String parseAccessToken(@NonNull JSONArray response) {
        String accessToken = null;
        if (response.length() > 0) {
            try {
                // A missing mysGUID field or a first element that is not an object yields null.
                accessToken = response.getJSONObject(0).getString("mysGUID");
            } catch (JSONException e) {
                Log.w(TAG, "parseAccessToken: JSON exception: " + e.getMessage());
            }
        }
        return accessToken;
    }

    private String getAccessToken() {
        return Sync.getExternalToken();
    }

    private void setAccessToken(String accessToken) {
        Sync.setExternalToken(accessToken);
        Sync.getExtPreferences().put(PREFS_MYS_ACCESS_TOKEN_SHOW_CODE, mHelper.config().showCode());
    }

    private void setAccessTokenExpiry() {
        // E.g. with the default 3600 seconds the expiry is now plus 3,600,000 ms.
        Sync.setExternalTokenExpireTimeMS(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(mHelper.config().accessTokenExpirySeconds()));
    }

    private boolean isAccessTokenValid() {
        long expireTime = Sync.getExternalTokenExpire();
        String accessToken = getAccessToken();
        String accessTokenShowCode = getAccessTokenShowCode();
        String curShowCode = mHelper.config().showCode();
        // A negative expiry counts as never expiring; a null current show code never matches the
        // stored one.
        return Util.hasValue(accessToken) && accessTokenShowCode.equals(curShowCode) && (expireTime < 0 || System.currentTimeMillis() < expireTime);
    }

    @NonNull
    private String getAccessTokenShowCode() {
        // Defaults to an empty string so the equals call in isAccessTokenValid never runs on null.
        return Sync.getExtPreferences().get(PREFS_MYS_ACCESS_TOKEN_SHOW_CODE, "");
    }
}
