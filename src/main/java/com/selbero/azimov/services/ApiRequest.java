/*
 * Builds an HTTP request by chaining calls, runs it on the shared background pool and hands the
 * answer to any listeners set. A call chain sets headers, method, body source and listeners;
 * startRequest then hands this object to ThreadManager, whose thread runs HttpRequest.run. That
 * run first asks getBody for the body, which also writes Content-Type into the shared header map,
 * and then applies the headers, so the content type is sent. When the call ends, onFinish turns
 * the one response text into a string, a JSON array or a JSON object for each listener that is
 * set.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request built by chained calls; its answer goes to the listeners as text, a JSON array or a
 * JSON object.
 */
public class ApiRequest extends HttpRequest
{
    private static final String TAG = ApiRequest.class.getSimpleName();

    public interface OnJsonArrayListener
    {
        void onJsonArrayReady(boolean isSuccess, @Nullable JSONArray response);
    }

    public interface OnJsonObjectListener
    {
        void onJsonObjectReady(boolean isSuccess, @Nullable JSONObject response);
    }

    protected final Context mContext;

    private Map<String, Object> mValues;

    private boolean mRequestAsJSON;

    /**
     * When set, this object is the body and wins over mValues, whatever the JSON flag says.
     */
    private JSONObject mJSONObject;

    private OnStringListener mStringListener;

    private OnJsonArrayListener mJsonArrayListener;

    private OnJsonObjectListener mJsonObjectListener;

    protected ApiRequest(Context context, String url)
    {
        super(url);
        mContext = context;
    }

    public static ApiRequest with(Context context, String url)
    {
        return new ApiRequest(context, url);
    }

    public ApiRequest withHeader(String name, String value)
    {
        mHeaders.put(name, value);
        return this;
    }

    /**
     * Credentials are joined as "user:password", taken as UTF-8 and Base64-encoded; for example
     * "a" and "b" give "a:b", so the header is "Basic YTpi". NO_WRAP keeps line breaks out of the
     * header value.
     */
    public ApiRequest withBasicAuth(String user, String password)
    {
        String credentials = user + ":" + password;
        return withHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    public ApiRequest asGet()
    {
        mMethod = "GET";
        return this;
    }

    public ApiRequest withValues(Map<String, Object> values)
    {
        mValues = values;
        return this;
    }

    /**
     * Sends the values as a JSON object instead of a form.
     */
    public ApiRequest withRequestAsJSON()
    {
        mRequestAsJSON = true;
        return this;
    }

    public ApiRequest withJSONObject(JSONObject jsonObject)
    {
        mJSONObject = jsonObject;
        return this;
    }

    public ApiRequest withStringListener(OnStringListener onStringListener)
    {
        mStringListener = onStringListener;
        return this;
    }

    public ApiRequest withJsonArrayListener(OnJsonArrayListener onJsonArrayListener)
    {
        mJsonArrayListener = onJsonArrayListener;
        return this;
    }

    public ApiRequest withJsonObjectListener(OnJsonObjectListener onJsonObjectListener)
    {
        mJsonObjectListener = onJsonObjectListener;
        return this;
    }

    /**
     * Returns at once; the call and every listener run on a pool thread, so listeners that touch
     * the UI must move to the main thread themselves.
     */
    public void startRequest()
    {
        ThreadManager.getInstance().run(this);
    }

    @Nullable
    @Override
    protected String getBody()
    {
        // A GET never carries a body, so values or a JSON object set on it are not sent.
        if ("GET".equals(mMethod))
        {
            return null;
        }
        // The JSON body comes from the set object if there is one, else from the values map when
        // withRequestAsJSON was called.
        if (mJSONObject != null || (mValues != null && mRequestAsJSON))
        {
            mHeaders.put("Content-Type", "application/json; charset=utf-8");
            return mJSONObject != null ? mJSONObject.toString() : new JSONObject(mValues).toString();
        }
        if (mValues == null)
        {
            return null;
        }
        // Form encoding joins URL-encoded pairs with '&', in the map's iteration order; for
        // example {"a b": 1, "c": "x&y"} can give "a+b=1&c=x%26y".
        mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder form = new StringBuilder();
        try
        {
            for (Map.Entry<String, Object> value : mValues.entrySet())
            {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value.getValue()), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * Hands the answer to the listeners; an answer that is not the JSON a listener wants reaches it
     * as null.
     */
    @Override
    protected void onFinish(boolean isSuccess)
    {
        // Each listener gets the same isSuccess, in the order string, array, object. The response
        // text is also parsed after a failed call, because HttpRequest keeps the error body.
        if (mStringListener != null)
        {
            mStringListener.onStringReady(isSuccess, mResponse, true);
        }
        if (mJsonArrayListener != null)
        {
            JSONArray array = null;
            try
            {
                // An empty response, as after a connection failure, is not valid JSON, so the
                // listener gets null.
                array = new JSONArray(mResponse);
            }
            catch (JSONException e)
            {
                Log.d(TAG, "Not a JSON array: " + mResponse);
            }
            mJsonArrayListener.onJsonArrayReady(isSuccess, array);
        }
        if (mJsonObjectListener != null)
        {
            JSONObject object = null;
            try
            {
                object = new JSONObject(mResponse);
            }
            catch (JSONException e)
            {
                Log.d(TAG, "Not a JSON object: " + mResponse);
            }
            mJsonObjectListener.onJsonObjectReady(isSuccess, object);
        }
    }
}
