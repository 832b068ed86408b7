/*
 * Logs a user in through the proxy's auth endpoint. The username and password are posted as JSON,
 * the response is handled on a worker thread, and the listener gets the outcome on the UI thread.
 * Success needs a parsed response with error code 0 and a data object; any other outcome shows an
 * alert and reports failure with a null SSO id and token.
 */
package com.pritelor.ebproxy.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.pritelor.config.AUTH;
import com.pritelor.config.SEMANTICS;
import com.pritelor.core.http.HttpMessageHandler;
import com.pritelor.core.model.Product;
import com.pritelor.ebproxy.EBProxyAPIRequestFactory;
import com.pritelor.ebproxy.EBProxyEndpoint;
import com.pritelor.ebproxy.config.EBProxyConfig;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApiWithExternalAuth;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;

import org.json.JSONObject;

public class EBProxyAttendeeApi extends AttendeeApiWithExternalAuth {

    /**
     * Used both to build the request and to parse the response; it holds no per-login state.
     */
    private final EBProxyAuthHelper mAuthHelper = new EBProxyAuthHelper();

    @Override
    protected void doLoginWithExternalAuth(Context context, String username, String password, @NonNull final OnLoginWithExternalAuthFinishListener onFinishListener) {
        createAuthApiRequest(username, password, onFinishListener).startRequest();
    }

    @NonNull
    protected ApiRequest createAuthApiRequest(String username, String password, @NonNull final OnLoginWithExternalAuthFinishListener onFinishListener) {
        // A new factory and config for each login mean the host setting is read when the request
        // is created.
        EBProxyAPIRequestFactory requestFactory = new EBProxyAPIRequestFactory(new EBProxyConfig());
        final ApiRequest authRequest = requestFactory.createApiRequestForEndpoint(EBProxyEndpoint.AUTH);

        return authRequest.withJSONObject(mAuthHelper.createAuthRequestJson(username, password))
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(final boolean success, @Nullable final JSONObject result) {
                        // The JSON callback passes the work to ThreadManager, matching the
                        // @WorkerThread annotation on handleAuthResponse.
                        ThreadManager.getInstance().run(new Runnable() {
                            @Override
                            public void run() {
                                handleAuthResponse(authRequest, success, result, onFinishListener);
                            }
                        });

                    }
                });
    }

    @WorkerThread
    protected void handleAuthResponse(@NonNull ApiRequest request,
                                      boolean success,
                                      @Nullable JSONObject result,
                                      @NonNull OnLoginWithExternalAuthFinishListener onFinishListener) {

        boolean isSuccess = false;
        String ssoId = null;
        String ssoToken = null;
        // Stays 0 when the body is missing or cannot be parsed, so the message handler is then
        // asked about code "0".
        int errorCode = 0;

        EBProxyAuthResponse authResponse = mAuthHelper.parseAuthResponse(result);

        if (authResponse != null) {
            EBProxyAuthResponse.Data authData = authResponse.getData();
            errorCode = authResponse.getErrorCode();

            // A zero code is not enough on its own, because Gson leaves mErrorCode at 0 when
            // error_code is absent, so data must also be present. The id and token can still be
            // null if the data object lacks them.
            if (errorCode == 0 && authData != null) {
                isSuccess = true;

                ssoId = authData.getSsoId();
                ssoToken = authData.getSsoToken();
            }
        }

        if (!isSuccess) {
            // The handler's message for this request and code is used first; if it gives none or
            // an empty text, the generic login error is shown.
            HttpMessageHandler.HttpErrorMessage httpMessage = Product.getInstance()
                    .getHttpMessageHandler()
                    .handleRequest(request, String.valueOf(errorCode), null);

            if (httpMessage != null && !TextUtils.isEmpty(httpMessage.message)) {
                showAlert(httpMessage.message);
            } else {
                showAlert(SEMANTICS.loginErrorGenericMessage());
            }
        }

        // Reached on both success and failure, after any alert has been requested.
        onFinish(onFinishListener, isSuccess, ssoId, ssoToken);
    }

    @Override
    protected String getSsoPrefix() {
        return AUTH.ssoPrefix();
    }

    private void onFinish(@NonNull final OnLoginWithExternalAuthFinishListener onFinishListener, final boolean success, final String ssoId, final String ssoToken) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFinishListener.onFinish(success, ssoId, ssoToken);
            }
        });
    }

    private void showAlert(final String message) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertUtil.getPopupAlert().text(message).show();
            }
        });

    }
}
