/*
 * Reads the SSO prefix from the settings; it is an empty string when the key is unset.
 */
package com.pritelor.config;

import com.selbero.azimov.Settings;

public class AUTH {

    public static String ssoPrefix() {
        return Settings.getString("CONFIG_sso_prefix", "");
    }
}
