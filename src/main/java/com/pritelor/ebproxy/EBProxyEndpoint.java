package com.pritelor.ebproxy;

/**
 * List of EB Proxy endpoints.
 * Format: [endpoint_name]("[method_name]")
 */
public enum EBProxyEndpoint {

    AUTH("auth"),

    FAV_SYNC("favs");

    /**
     * Used as the URL path segment that follows "v1".
     */
    public final String method;

    EBProxyEndpoint(String methodName) {
        method = methodName;
    }
}
