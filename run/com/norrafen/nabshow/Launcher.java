package com.norrafen.nabshow;

import com.pritelor.core.model.Product;
import com.pritelor.screen.createaccount.field.CreateAccountField;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FavoriteManager;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.SyncFavorite;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.Sync;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric against the stand-in servers of stubs/ and runs its jobs as the
 * app's screens would: mvn -q test -Pstart -Dtest=Launcher (-Dlegacy=true: legacy database endpoint).
 */
public class Launcher extends AppTestCase {

    @Test
    public void start() {
        Product product = Product.getInstance();
        print("product " + product.getClass().getName() + ", attendee API " + product.getAttendeeApi().getClass().getSimpleName()
                + ", favorites sync " + product.getFavoriteSyncApi().getClass().getSimpleName());
        print("beacon service: " + ShadowLog.getLogsForTag("GimbalBeaconService").get(0).msg);
        print("database state: pid " + Model.getPid() + ", database version " + Database.getDatabaseVersion());
        print("stand-in servers at " + server.url());
        if (Boolean.getBoolean("legacy")) {
            RuntimeEnvironment.setQualifiers("mcc999");
            print("legacy database endpoint enabled");
        }

        downloadDatabase();
        server.newestVersion = 2;
        Database.clearDBTimeCheck();
        downloadDatabase();
    }

    private void downloadDatabase() {
        AtomicReference<String> done = new AtomicReference<>();
        Database.checkForUpdate(context, new Database.OnModelInitializeListener() {
            @Override
            public void databaseAvailableLocally(boolean newDatabaseFound) {
                print("database available locally: " + newDatabaseFound);
            }

            @Override
            public void onDatabaseDownloadError(String message) {
                print("database error: " + message);
                done.set(message);
            }

            @Override
            public void onNewDatabaseReady() {
                print("new database ready, opened: " + Database.openAvailableDatabase(context));
                done.set("ready");
            }

            @Override
            public void onOldAppError() {
                print("the app is too old");
                done.set("old");
            }

            @Override
            public void promptDownloadDatabase(String databaseUrl) {
                print("download prompt accepted: " + databaseUrl);
                Database.downloadDBNoNetworkCheck(databaseUrl);
            }

            @Override
            public void setDatabaseDownloadProgress(int progress) {
                print("progress " + progress);
            }
        });
        await(() -> done.get() != null);
        print("database version " + Database.getDatabaseVersion());
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}
