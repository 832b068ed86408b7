/*
 * Gson target for the proxy's auth reply. Fields are bound by their SerializedName keys; absent
 * keys leave the objects null and the error code 0.
 */
package com.pritelor.ebproxy.auth;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class EBProxyAuthResponse {

    @SerializedName("request_id")
    private String mRequestId;

    @SerializedName("error_code")
    private int mErrorCode;

    @SerializedName("msg")
    private String mErrorMessage;

    @SerializedName("data")
    private Data mData;

    @Nullable
    public String getRequestId() {
        return mRequestId;
    }

    @Nullable
    public Data getData() {
        return mData;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Nullable
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Nested data object carrying the SSO id and token, which the login handler reads on success.
     */
    public static class Data {

        @SerializedName("sso_id")
        private String mSsoId;

        @SerializedName("sso_token")
        private String mSsoToken;

        @Nullable
        public String getSsoToken() {
            return mSsoToken;
        }

        @Nullable
        public String getSsoId() {
            return mSsoId;
        }
    }
}
