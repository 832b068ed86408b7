/*
 * Reads proxy settings on each call. The host falls back to a string resource, and the favorite
 * types fall back to an empty JSON array.
 */
package com.pritelor.ebproxy.config;

import com.pritelor.ebproxy.R;
import com.selbero.azimov.Settings;

import org.json.JSONArray;

public class EBProxyConfig {

    public String host() {
        return Settings.getString("API_EB_proxy_host", R.string.API_EB_proxy_host);
    }

    public JSONArray favoriteTypesToSync() {
        return Settings.getJSONArray("API_EB_proxy_favorite_types_to_sync", "[]");
    }
}
