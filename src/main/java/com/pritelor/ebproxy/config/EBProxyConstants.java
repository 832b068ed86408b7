/*
 * Shared keys for proxy preferences, request payloads and response fields. The auth helper uses
 * the username and password keys.
 */
package com.pritelor.ebproxy.config;

public class EBProxyConstants {

    public static final String PREF_EB_PROXY_SSO_ID = "ebproxy_sso_id";

    // Request constants
    public static final String PAYLOAD_VERSION = "version";
    public static final String PAYLOAD_USERNAME = "username";
    public static final String PAYLOAD_PASSWORD = "password";
    public static final String PAYLOAD_DATA = "data";
    public static final String PAYLOAD_TYPE = "type";
    public static final String PAYLOAD_SUBTYPE = "subtype";
    public static final String PAYLOAD_VALUE = "value";
    public static final String PAYLOAD_OBJECT_ID = "object_id";
    public static final String PAYLOAD_TIMESTAMP = "timestamp";
    public static final String PAYLOAD_SSO_TOKEN = "sso_token";
    public static final String PAYLOAD_SSO_ID = "sso_id";

    // Response constants
    public static final String RESPONSE_MESSAGE = "msg";
    /**
     * The msg, error_code and request_id keys match the literal SerializedName values in
     * EBProxyAuthResponse. A change here is not picked up there, so the two must be edited
     * together.
     */
    public static final String RESPONSE_ERROR_CODE = "error_code";
    public static final String RESPONSE_DEBUG_MESSAGE = "debug_msg";
    public static final String RESPONSE_REQUEST_ID = "request_id";

}
