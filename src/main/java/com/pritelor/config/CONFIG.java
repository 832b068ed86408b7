/*
 * Typed accessors for product switches read through Settings, each with a fallback for when the
 * key is unset.
 */
package com.pritelor.config;

import com.selbero.azimov.Settings;

public class CONFIG {

    /**
     * Favorites sync with the external service instead of the platform API.
     */
    public static boolean isExternalSyncEnabled() {
        return Settings.getBoolean("CONFIG_external_sync_enabled", false);
    }

    public static int databaseCheckMinDelaySeconds() {
        // The value is read as a long and then narrowed with intValue, so the default 3600 stays
        // 3600.
        return Settings.getLong("CONFIG_database_check_min_delay_seconds", 3600L).intValue();
    }

    public static boolean skipDownloadDbDialogOnWifi() {
        return Settings.getBoolean("CONFIG_skip_download_db_dialog_on_wifi", false);
    }
}
