/*
 * Gives the generic login error text from the settings, and falls back to the app's string
 * resource when the key is unset.
 */
package com.pritelor.config;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;

public class SEMANTICS {

    public static String loginErrorGenericMessage() {
        return Settings.getString("SEMANTICS_login_error_generic_message", R.string.login_error_generic_message);
    }
}
