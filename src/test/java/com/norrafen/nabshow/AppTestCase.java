package com.norrafen.nabshow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Database;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/**
 * The app as Controller started it, with every host pointed at a StubServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context;
    protected StubServer server;

    @Before
    public void setUpApp() throws Exception {
        context = Controller.getContext();
        server = new StubServer(new File(context.getCacheDir(), "stub"));
        server.ssoPrefix = "eb:";
        pointAt(server);
        // a device with room for the schedule
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        // the conference database of an earlier test stays open in this JVM
        Database.close();
        Database.stopDatabaseStatusDownloading();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the app's settings at the server, as a run would. */
    public static void pointAt(StubServer server) {
        setting("API_xomo_host", server.url());
        setting("API_EB_proxy_host", server.url());
        setting("API_nab_mapyourshow_host", server.url() + "/");
        setting("CONFIG_nab_mapyourshow_show_code", server.showCode);
        setting("CONFIG_nab_mapyourshow_authorization_username", server.mysUser);
        setting("CONFIG_nab_mapyourshow_authorization_password", server.mysPassword);
        setting("CONFIG_sso_prefix", server.ssoPrefix);
    }

    public static void setting(String key, String value) {
        SharedPreferences settings = Controller.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        settings.edit().putString(key, value).commit();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
