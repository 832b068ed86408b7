package com.pritelor.core.http;

import android.support.annotation.Nullable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.HttpRequest;

/**
 * Gives the user message configured for a server error key.
 */
public class HttpMessageHandler {

    private static final String SETTINGS_PREFIX = "HTTP_error_message_";

    public static class HttpErrorMessage {

        public final String message;

        public HttpErrorMessage(String message) {
            this.message = message;
        }
    }

    /**
     * @return the message set in the settings as "HTTP_error_message_" + key, null when there is none
     */
    @Nullable
    public HttpErrorMessage handleRequest(HttpRequest request, String key, @Nullable DataObject dataObject) {
        String message = Settings.getString(SETTINGS_PREFIX + key);
        return message == null ? null : new HttpErrorMessage(message);
    }
}
