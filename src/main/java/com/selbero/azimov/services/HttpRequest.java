/*
 * Runs one HTTP call on the calling thread, keeping the response code and body for the subclass.
 * run asks getBody for the body first, and only then applies mHeaders, so headers a subclass adds
 * while building the body are sent. It then writes the body as UTF-8 and reads either the normal
 * or the error stream. Finally it calls onFinish with whether the code was 2xx. A new run first
 * resets code and body.
 */
package com.selbero.azimov.services;

import android.support.annotation.Nullable;

import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call: records the response code and body, then reports through onFinish.
 */
public abstract class HttpRequest implements Runnable
{
    private static final String TAG = HttpRequest.class.getSimpleName();

    /**
     * Used as both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    protected final String mUrl;

    protected final Map<String, String> mHeaders = new LinkedHashMap<>();

    protected String mMethod = "POST";

    protected String mResponse = "";

    /**
     * -1 means no response; -1 / 100 is 0, so a call that never got a code reports failure.
     */
    private int mResponseCode = -1;

    protected HttpRequest(String url)
    {
        mUrl = url;
    }

    /**
     * @return the request body, or null for none
     */
    @Nullable
    protected abstract String getBody();

    protected abstract void onFinish(boolean isSuccess);

    /**
     * Runs the call on the calling thread. Success is a 2xx answer.
     */
    @Override
    public void run()
    {
        mResponseCode = -1;
        mResponse = "";
        HttpURLConnection connection = null;
        try
        {
            // Called before any header is applied, so a Content-Type set in getBody is sent.
            String body = getBody();
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(mMethod);
            for (Map.Entry<String, String> header : mHeaders.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null)
            {
                // Output is enabled only when there is a body; a GET without a body sends none.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            mResponseCode = connection.getResponseCode();
            // From 400 up the body is in the error stream, so failed calls still leave their
            // answer in mResponse; either stream may be null, which leaves it empty.
            InputStream in = mResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            if (in != null)
            {
                mResponse = DataUtil.stringFromStream(in);
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, mMethod + " " + mUrl + " failed: " + e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // Integer division groups codes by hundreds: 200 and 204 give 2 and succeed, while 301
        // gives 3 and 404 gives 4, so they fail.
        onFinish(mResponseCode / 100 == 2);
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }
}
