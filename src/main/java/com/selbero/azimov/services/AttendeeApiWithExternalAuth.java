/*
 * Logs in through an external sign-in service, then trades the resulting SSO credentials for a
 * platform API token. doLogin raises mIsTryingLogin and hands the work to the subclass's
 * doLoginWithExternalAuth. On success the SSO id and token are stored in Sync before
 * authorizeInXomoAPI runs, because that method reads them back from Sync to build its request. The
 * platform's JSON answer gives the user token that EbApiRequest later sends as a bearer header.
 * finishLogin ends every path, clearing the flag and telling the caller.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs in with an external sign-in service, then signs its SSO user in to the platform API.
 */
public abstract class AttendeeApiWithExternalAuth extends AttendeeApi
{
    public interface OnLoginWithExternalAuthFinishListener
    {
        void onFinish(boolean success, String ssoId, String ssoToken);
    }

    /**
     * The subclass must call the listener on both success and failure, since only that call leads
     * to finishLogin clearing mIsTryingLogin.
     */
    protected abstract void doLoginWithExternalAuth(Context context, String username, String password,
                                                    @NonNull OnLoginWithExternalAuthFinishListener onFinishListener);

    /**
     * @return what goes in front of the SSO id at the platform API
     */
    protected abstract String getSsoPrefix();

    @Override
    public void doLogin(Context context, String username, String password, @Nullable final OnFinishListener onFinishListener)
    {
        mIsTryingLogin = true;
        doLoginWithExternalAuth(context, username, password, new OnLoginWithExternalAuthFinishListener()
        {
            @Override
            public void onFinish(boolean success, String ssoId, String ssoToken)
            {
                if (success)
                {
                    // Stored first because authorizeInXomoAPI reads the SSO id and token from
                    // Sync, not from these parameters.
                    Sync.setExterUser(ssoId, ssoToken);
                    authorizeInXomoAPI(new OnFinishListener()
                    {
                        @Override
                        public void onFinish(Boolean authorized)
                        {
                            finishLogin(onFinishListener, authorized);
                        }
                    });
                }
                else
                {
                    finishLogin(onFinishListener, false);
                }
            }
        });
    }

    /**
     * Clears the login flag before the caller hears of the result, so a listener that starts a new
     * login sees it cleared.
     */
    private void finishLogin(@Nullable OnFinishListener onFinishListener, Boolean success)
    {
        mIsTryingLogin = false;
        if (onFinishListener != null)
        {
            onFinishListener.onFinish(success);
        }
    }

    /**
     * Signs the logged-in external user in to the platform API and stores the platform token it
     * answers. The listener is called on the main thread.
     */
    public void authorizeInXomoAPI(@Nullable final OnFinishListener onFinishListener)
    {
        Map<String, Object> values = new HashMap<>();
        // The subclass prefix goes straight in front of the stored id; for example a prefix "ab"
        // and id "123" send "ab123".
        values.put("sso_id", getSsoPrefix() + Sync.getExterUserId());
        values.put("sso_token", Sync.getExterToken());
        // appendEncodedPath adds "api/auth/sso" as given, keeping its slashes, below the base
        // URL's path.
        String url = Uri.parse(EbApiEndpoint.getBaseUrl()).buildUpon().appendEncodedPath("api/auth/sso").build().toString();
        EbApiRequest.with(Controller.getContext(), url)
                .withValues(values)
                .withRequestAsJSON()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener()
                {
                    @Override
                    public void onJsonObjectReady(boolean isSuccess, @Nullable JSONObject response)
                    {
                        // A token counts only if the call succeeded and the answer is a JSON
                        // object with a "token" key; otherwise it stays null and nothing is
                        // stored.
                        final String token = isSuccess && response != null ? response.optString("token", null) : null;
                        if (token != null)
                        {
                            Sync.setUserToken(token);
                        }
                        // The answer arrives on a pool thread, so the caller is told on the main
                        // thread; token is final so the Runnable can read it.
                        Util.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (onFinishListener != null)
                                {
                                    onFinishListener.onFinish(token != null);
                                }
                            }
                        });
                    }
                })
                .startRequest();
    }
}
