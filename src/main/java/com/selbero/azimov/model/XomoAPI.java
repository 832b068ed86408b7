/*
 * Builds the platform API calls for conference database updates. One asks what the client must do
 * for a pid and a local version; the other downloads a content file to disk. The question runs
 * through EbApiRequest with the caller's listener. The download runs on ThreadManager, reports
 * progress after each buffer and ends with a success flag, and a download that fails with an
 * IOException deletes its target.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls of the platform API.
 */
public class XomoAPI
{
    private static final String TAG = XomoAPI.class.getSimpleName();

    /** A pid to open instead of the product's own; none when null. */
    public static String DEBUG_PID = null;

    /**
     * Asks what a client at this database version needs: a JSON answer with the type ("sqlite",
     * "changelist" or nothing to do) and the content URL. With the legacy endpoint enabled the
     * answer is "DO NOTHING", "FULL DOWNLOAD" or the SQL itself.
     */
    public static void dbChangeListAsync(String pid, int version, OnStringListener listener)
    {
        Context context = Controller.getContext();
        // The flag comes from a resource, so a resource qualifier can switch the endpoint without
        // any code change.
        boolean legacy = context.getResources().getBoolean(R.bool.CONFIG_legacy_database_endpoint_enable);
        // For host H, pid p1, version 3 and app version 10, the URL is
        // H/api/database/p1?version=3&app_version=10; the pid is encoded, but the path segment is
        // appended as is.
        String url = Uri.parse(EbApiEndpoint.getBaseUrl()).buildUpon()
                .appendEncodedPath(legacy ? "api/legacy" : "api/database")
                .appendPath(pid)
                .appendQueryParameter("version", String.valueOf(version))
                .appendQueryParameter("app_version", String.valueOf(getAppVersion(context)))
                .build().toString();
        EbApiRequest.with(context, url).asGet().withStringListener(listener).startRequest();
    }

    /**
     * Downloads the file at the URL to the target on a background thread.
     */
    public static void dbContentAsync(final Context context, final File target, final String url,
                                      final OnProgressListener progressListener, final OnFinishListener finishListener)
    {
        ThreadManager.getInstance().run(new Runnable()
        {
            @Override
            public void run()
            {
                // The finish listener is called on the background thread, not on the caller's
                // thread.
                finishListener.onFinish(download(target, url, progressListener));
            }
        });
    }

    private static boolean download(File target, String url, OnProgressListener progressListener)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status outside 200–299 fails without touching the target; for example, 304 / 100
            // is 3.
            if (connection.getResponseCode() / 100 != 2)
            {
                return false;
            }
            // An unknown length of -1 becomes 1, so max is always at least 1. It is raised to the
            // bytes read whenever they pass it, so progress never exceeds max.
            long max = Math.max(connection.getContentLengthLong(), 1);
            long progress = 0;
            // The result of mkdirs is not checked; if the folder is missing, opening the stream
            // throws and takes the IOException path.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    progress += read;
                    max = Math.max(max, progress);
                    progressListener.onProgressChange(progress, max);
                }
            }
            return true;
        }
        catch (IOException e)
        {
            Log.w(TAG, "Download of " + url + " failed: " + e);
            // Removes a partly written file so that no truncated content is left behind.
            target.delete();
            return false;
        }
        finally
        {
            if (connection != null)
            {
                // Disconnects on every path, including the early return for a bad status.
                connection.disconnect();
            }
        }
    }

    private static int getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // An unknown package reports app version 0.
            return 0;
        }
    }
}
