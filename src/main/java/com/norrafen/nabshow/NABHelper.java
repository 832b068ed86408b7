/*
 * Builds the show API URLs from NABConfig and turns error replies into popup alerts. Each URL
 * joins the configured host and an endpoint with exactly one slash between them, and the token URL
 * also carries the show code as a query parameter. displayErrorAlert reads an error key from the
 * first reply object and lets the product's HTTP message handler map it to text.
 */
package com.norrafen.nabshow;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.http.HttpMessageHandler;
import com.pritelor.core.model.Product;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IAlertBuilder;

import org.json.JSONArray;
import org.json.JSONException;

public class NABHelper {

    private static final String TAG = NABHelper.class.getSimpleName();

    private final NABConfig mConfig = new NABConfig();

    public NABHelper() {
    }

    public NABConfig config() {
        return mConfig;
    }

    @NonNull
    public String getTokenUrl() {
        return getUriBuilder(mConfig.authorizeTokenEndpoint())
                .appendQueryParameter("showCode", mConfig.showCode())
                .toString();
    }

    @NonNull
    public String getCreateAccountUrl() {
        return getUriBuilder(mConfig.createAccountEndpoint()).toString();
    }

    @NonNull
    private Uri.Builder getUriBuilder(@Nullable String endpoint) {
        // A null host becomes empty, so the URL is then just '/' plus the endpoint.
        String url = mConfig.hostUrl();
        if (url == null) {
            url = "";
        }

        // An empty endpoint leaves the host as it is; otherwise one trailing slash is cut from the
        // host and one leading slash from the endpoint, e.g. host 'h/' and '/mysRest/v1/Users'
        // give 'h/mysRest/v1/Users'.
        if (!TextUtils.isEmpty(endpoint)) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }

            String edp = endpoint.startsWith("/") ? endpoint.substring(1) : endpoint;
            url += "/" + edp;
        }

        return Uri.parse(url).buildUpon();
    }

    public void displayErrorAlert(@NonNull HttpRequest httpRequest, @Nullable JSONArray response, @Nullable DataObject dataObject, @Nullable String defaultAlert) {
        // The text is the handler's message if it has one, else the given default, else
        // generic_error_msg.
        String alert = defaultAlert;
        String key = getJsonErrorMessage(response);
        if (key != null) {
            HttpMessageHandler.HttpErrorMessage errorMessage = Product
                    .getInstance()
                    .getHttpMessageHandler()
                    .handleRequest(
                            httpRequest,
                            key,
                            dataObject
                    );
            if (errorMessage != null && !TextUtils.isEmpty(errorMessage.message)) {
                alert = errorMessage.message;
            }
        }

        if (TextUtils.isEmpty(alert)) {
            alert = Controller.getContext().getString(R.string.generic_error_msg);
        }

        displayAlert(alert);
    }

    @Nullable
    public String getJsonErrorMessage(@Nullable JSONArray response) {
        String msg = null;

        if (response != null) {
            try {
                if (response.length() > 0) {
                    // A missing error field or a first element that is not an object is caught and
                    // gives null.
                    msg = response.getJSONObject(0).getString("error");
                }
            } catch (JSONException e) {
                Log.d(TAG, "getJsonErrorMessage: JSON exception: " + e.getMessage());
            }
        }

        return msg;
    }

    public void displayAlert(int resId) {
        displayAlert(Controller.getContext().getString(resId));
    }

    public void displayAlert(@NonNull String alert) {
        AlertUtil
                .getPopupAlert()
                .text(alert)
                .duration(IAlertBuilder.Duration.LONG)
                .show();
    }
}
