/*
 * Reads the show API settings through Settings. The host, both endpoints and the token lifetime
 * (3600 seconds) have defaults; the show code and the basic-auth username and password do not.
 */
package com.norrafen.nabshow;

import com.selbero.azimov.Settings;

public class NABConfig {

    public NABConfig() {
    }

    public String hostUrl() {
        return Settings.getString("API_nab_mapyourshow_host", "https://api.mapyourshow.com/");
    }

    public String showCode() {
        return Settings.getString("CONFIG_nab_mapyourshow_show_code");
    }

    public String authorizeTokenEndpoint() {
        return Settings.getString("API_nab_mapyourshow_authorize_token_endpoint", "mysRest/v1/Authorize");
    }

    public String createAccountEndpoint() {
        return Settings.getString("API_nab_mapyourshow_create_account_endpoint", "mysRest/v1/Users");
    }

    public String basicUsername() {
        return Settings.getString("CONFIG_nab_mapyourshow_authorization_username");
    }

    public String basicPassword() {
        return Settings.getString("CONFIG_nab_mapyourshow_authorization_password");
    }

    public Long accessTokenExpirySeconds() {
        // In seconds; MYSApiRequest converts it to milliseconds for the token expiry.
        return Settings.getLong("CONFIG_nab_mapyourshow_authorization_token_expiry_seconds", 3600L);
    }
}
