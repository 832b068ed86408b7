/*
 * Drives the app end to end inside a Robolectric test. It reports the product and startup state,
 * checks for a database update twice, tries a failing login and creates an account, then stores
 * local favorites and runs a favorites sync. Each asynchronous job reports through a callback that
 * fills an AtomicReference, and each step passes await a check on that reference before the next
 * step starts. The inherited server field is adjusted between steps to shape what the next request
 * meets. Once this instance is registered on the bus, the two subscriber methods print the
 * favorite events.
 */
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
        // Reads the first log line under the tag; get(0) throws IndexOutOfBoundsException if
        // nothing was logged under it.
        print("beacon service: " + ShadowLog.getLogsForTag("GimbalBeaconService").get(0).msg);
        print("database state: pid " + Model.getPid() + ", database version " + Database.getDatabaseVersion());
        print("stand-in servers at " + server.url());
        if (Boolean.getBoolean("legacy")) {
            // Qualifiers choose which resource values load, and XomoAPI.dbChangeListAsync reads
            // R.bool.CONFIG_legacy_database_endpoint_enable to choose the api/legacy path, so this
            // is set before any database check.
            RuntimeEnvironment.setQualifiers("mcc999");
            print("legacy database endpoint enabled");
        }

        downloadDatabase();
        // Raising the server's newest version to 2 between the two checks gives the second check a
        // version to move to.
        server.newestVersion = 2;
        Database.clearDBTimeCheck();
        downloadDatabase();

        // Makes the address known to the server, so the login below is tried against an existing
        // account with the password "wrong" and shows the failure result and its toast.
        server.users.put("grace@example.com", "known");
        AtomicReference<Boolean> login = new AtomicReference<>();
        product.getAttendeeApi().doLogin(context, "grace@example.com", "wrong", login::set);
        await(() -> login.get() != null);
        print("login with a wrong password: " + login.get() + ", popup: " + ShadowToast.getTextOfLatestToast());

        AtomicReference<Boolean> created = new AtomicReference<>();
        // CreateAccountField.getValue returns null for an empty string, so every field here is
        // sent with its value.
        product.getAttendeeApi().createAttendeeAccount(Arrays.asList(new CreateAccountField("emailAddress", "ada@example.com"),
                new CreateAccountField("password", "secret"), new CreateAccountField("firstName", "Ada"),
                new CreateAccountField("lastName", "Lee")), created::set);
        await(() -> created.get() != null);
        // The SSO id and the external_user_profile_name preference show what account creation
        // stored locally.
        print("account created and logged in: " + created.get() + ", popup: " + ShadowToast.getTextOfLatestToast()
                + ", SSO id " + Sync.getExterUserId() + ", profile name " + Sync.getExtPreferences().get("external_user_profile_name", ""));

        // Stores one local favorite per type. The event goes through FavoriteManager with source
        // 0, which equals SOURCE_DEVICE, so its synced flag is 0; the venue and the index pass
        // synced 0 and active 1 directly.
        new FavoriteManager().updateEventFavorites(new SyncFavorite<>(new Date(), new Event(1), 1), 0, null);
        VenueFavorites.addVenue(new Venue(1), 0, 1, "2026-12-01T10:00:00Z", 0);
        IndexFavorites.addIndex(new Index(1), 0, 1, "2026-12-01T10:00:00Z", 0);
        // Map.of is immutable, so it is copied into a ConcurrentHashMap that the server can add
        // the synced local favorites to.
        server.proxyFavorites.put("ada@example.com", new ConcurrentHashMap<>(Map.of("e E300", "2026-11-30T09:00:00Z")));
        // Registered before the sync so that both subscriber methods receive the events it posts.
        BusProvider.getInstance().register(this);
        AtomicReference<Boolean> synced = new AtomicReference<>();
        product.getFavoriteSyncApi().syncFavorites(synced::set);
        await(() -> synced.get() != null);
        await(() -> true);
        // Prints the server's keys after the sync to show which local favorites reached it.
        print("favorites synced: " + synced.get() + ", the EB proxy now holds " + server.proxyFavorites.get("ada@example.com").keySet());
    }

    @Subscribe
    public void onFavoriteChange(FavoriteChange change) {
        StringBuilder objects = new StringBuilder();
        // Appends one " Type serial" pair per changed favorite; for example, an event and a venue
        // with serial 1 give " Event 1 Venue 1".
        for (FavoriteChange.FavoriteInfo info : change.favorites) {
            objects.append(' ').append(info.dataObject.getClass().getSimpleName()).append(' ').append(info.dataObject.getSerial());
        }
        print("favorites changed:" + objects);
    }

    @Subscribe
    public void onFavoriteSyncFinished(FavoriteSyncApi.OnFavoriteSyncFinished finished) {
        print("favorite sync finished: " + finished.success);
    }

    /**
     * Runs one database update check and returns only when it ends. The listener sets done on an
     * error, on a ready database or on a too-old app, and it accepts the download prompt by
     * starting the download at once. Progress calls only print.
     */
    private void downloadDatabase() {
        AtomicReference<String> done = new AtomicReference<>();
        // Database keeps its listeners weakly, as a screen would be: this one stays referenced until removed
        Database.OnModelInitializeListener listener = new Database.OnModelInitializeListener() {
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
                // The new database is opened from the ready callback, and the result of the open
                // is printed.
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
        };
        Database.checkForUpdate(context, listener);
        await(() -> done.get() != null);
        // Removed only after the wait, so the listener stays referenced for the whole check and
        // later checks do not call it.
        Database.removeModelInitializeListener(listener);
        print("database version " + Database.getDatabaseVersion());
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}
