/*
 * Exercises Database's update check against the platform and legacy endpoints of StubServer. The
 * cases cover a first download, a change list applied in place, a broken change list that falls
 * back to a full download, Wi-Fi without a prompt, offline and too-old-app errors, and a database
 * already present in the app's folder. Each check registers a Recorder that logs the listener
 * callbacks as strings, and the test then awaits particular strings. The server's newestVersion
 * and minAppVersion fields steer its answers, and clearDBTimeCheck is called before a repeat check
 * that must reach the server.
 */
package com.norrafen.nabshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DatabaseTest extends AppTestCase {

    /** Records what Database tells its listener; accepts a download prompt as the user would. */
    static class Recorder implements Database.OnModelInitializeListener {
        /**
         * A copy-on-write list lets the test thread iterate and search the events while callbacks
         * append to it from whichever thread Database uses.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void databaseAvailableLocally(boolean newDatabaseFound) {
            events.add("local");
        }

        @Override
        public void onDatabaseDownloadError(String message) {
            events.add("error " + message);
        }

        @Override
        public void onNewDatabaseReady() {
            events.add("ready");
        }

        @Override
        public void onOldAppError() {
            events.add("old");
        }

        @Override
        public void promptDownloadDatabase(String databaseUrl) {
            // Records whether the same URL was saved under PREF_WAITING_DB_URL_PROMPT before the
            // prompt. It then starts the download, skipping the network check, as a user accepting
            // the prompt would.
            boolean kept = databaseUrl.equals(Prefs.getInstance().get(Database.PREF_WAITING_DB_URL_PROMPT, (String) null));
            events.add(kept ? "prompt " + databaseUrl : "prompt not kept");
            Database.downloadDBNoNetworkCheck(databaseUrl);
        }

        @Override
        public void setDatabaseDownloadProgress(int progress) {
            events.add("progress " + progress);
        }
    }

    private final List<Recorder> recorders = new ArrayList<>();

    @After
    public void removeRecorders() {
        // Unregisters every recorder this test added, so callbacks from a later test's checks do
        // not land in them.
        recorders.forEach(Database::removeModelInitializeListener);
    }

    private Recorder check() {
        Recorder recorder = new Recorder();
        recorders.add(recorder);
        Database.checkForUpdate(context, recorder);
        return recorder;
    }

    private Recorder checkUntilReady() {
        // Waits for the ready callback, then opens the new file. The assert fails if
        // openAvailableDatabase finds nothing to open.
        Recorder recorder = check();
        await(() -> recorder.events.contains("ready"));
        assertTrue(Database.openAvailableDatabase(context));
        return recorder;
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means there is no active network. Any other value gives a connected
        // NetworkInfo of that type, for example TYPE_WIFI.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String name(int eventSerial) {
        // The tests expect null when no row of events has the serial.
        return Database.getDB().queryString("SELECT name FROM events WHERE serial = ?", String.valueOf(eventSerial));
    }

    @Test
    public void freshAppDownloadsOpensAndThenWaitsForTheNextCheck() {
        Recorder recorder = check();
        await(() -> recorder.events.contains("ready"));
        // A fresh app sends version 0, so the server answers type sqlite with the file of
        // newestVersion: here url/files/nab/1.sqlite.
        assertTrue(recorder.events.toString(), recorder.events.contains("prompt " + server.url() + "/files/nab/1.sqlite"));
        assertTrue(recorder.events.contains("progress 100"));
        assertNull(Prefs.getInstance().get(Database.PREF_WAITING_DB_URL_PROMPT, (String) null));
        assertTrue(Database.openAvailableDatabase(context));
        assertEquals(1, Database.getDatabaseVersion());
        // The query throws unless a userdata schema holding EventFavorites is available on the
        // connection.
        Database.getDB().query("SELECT serial FROM userdata.EventFavorites").close();

        server.newestVersion = 2;
        // Without clearDBTimeCheck, this check right after the last one starts no download and
        // reports nothing. Version 1 stays open although 2 exists.
        Recorder next = check();
        assertFalse(Database.isDatabaseDownloading());
        // Idles the main looper once, so any callback already posted has run before the emptiness
        // check.
        await(() -> true);
        assertEquals(1, Database.getDatabaseVersion());
        assertTrue(next.events.isEmpty());
    }

    @Test
    public void changeListsApplyInPlaceReopeningTheDatabaseAndABrokenOneFallsBackToAFullDownload() {
        checkUntilReady();
        SQLiteDatabase replaced = Database.getDB().getSQLiteDatabase();
        // At version 1 with newest 2, the server answers changelist pointing to
        // /files/nab/changes?from=1. That list holds the statements of 2.sql joined by ;;;;;.
        server.newestVersion = 2;
        Database.clearDBTimeCheck();
        checkUntilReady();
        // The connection from before the update is closed, so the change list reopened the
        // database rather than keeping the old connection.
        assertFalse(replaced.isOpen());
        assertEquals(2, Database.getDatabaseVersion());
        assertEquals("Closing panel", name(3));

        network(ConnectivityManager.TYPE_WIFI);
        setting("CONFIG_skip_download_db_dialog_on_wifi", "true");
        // The first chunk is valid but the second is not SQL. The insert is not visible
        // afterwards, and the app falls back to a full download, which needs no prompt on Wi-Fi
        // with the skip setting.
        Database.updateDbIncremental("INSERT INTO events VALUES (4, 'E400', 'session', 'Late');;;;;NOT SQL");
        assertNull(name(4));
        await(Database::isNewDatabaseAvailable);
        assertTrue(Database.openAvailableDatabase(context));
        assertEquals(2, Database.getDatabaseVersion());
        // Only the re-downloaded version 2 file remains in the database folder.
        assertEquals(Arrays.asList("nab.sqlite_2"), Arrays.asList(new File(Database.getDatabaseFolder(context)).list()));
    }

    @Test
    public void onWifiTheSkipSettingDownloadsTheDatabaseWithoutAPrompt() {
        network(ConnectivityManager.TYPE_WIFI);
        setting("CONFIG_skip_download_db_dialog_on_wifi", "true");
        Recorder recorder = check();
        await(() -> recorder.events.contains("ready"));
        // Searching the whole event list's text makes any prompt entry fail the test, whether or
        // not its URL was kept.
        assertFalse(recorder.events.toString().contains("prompt"));
    }

    @Test
    public void offlineAndTooOldAppsGetTheirErrors() {
        // With no active network, the check reports the retry message as an error.
        network(-1);
        Recorder offline = check();
        await(() -> !offline.events.isEmpty());
        assertEquals("error " + context.getString(R.string.discover_click_to_retry), offline.events.get(0));

        network(ConnectivityManager.TYPE_MOBILE);
        // The server answers error_code 4016 to any app_version below 100, and the listener
        // receives that as onOldAppError.
        server.minAppVersion = 100;
        Recorder old = check();
        await(() -> !old.events.isEmpty());
        assertEquals("old", old.events.get(0));
    }

    @Test
    public void aPackagedDatabaseOpensWithoutTheNetwork() throws Exception {
        // A file named after the pid in the database folder is taken as a database shipped with
        // the app. Here it is version 1, built by the server.
        File packaged = new File(Database.getDatabaseFolder(context), Model.getPid() + ".sqlite");
        packaged.getParentFile().mkdirs();
        Files.copy(server.database("nab", 1, false).toPath(), packaged.toPath());
        network(-1);
        assertTrue(Database.checkDatabaseAvailableAppStart(context));
        assertTrue(Database.openAvailableDatabase(context));
        assertEquals(1, Database.getDatabaseVersion());
    }

    /**
     * The mcc999 qualifier makes the app use the legacy endpoint, as the expected prompt URL
     * /api/legacy/nab/database shows.
     */
    @Test
    @Config(qualifiers = "mcc999")
    public void legacyEndpointDownloadsUpdatesDoesNothingOrReportsARefusal() {
        assertTrue(checkUntilReady().events.contains("prompt " + server.url() + "/api/legacy/nab/database"));
        // The server builds the legacy file with access_restrictions dropped, so finding the table
        // shows the app created it after the download.
        assertEquals("access_restrictions",
                Database.getDB().queryString("SELECT name FROM sqlite_master WHERE name = ?", "access_restrictions"));

        server.newestVersion = 2;
        Database.clearDBTimeCheck();
        checkUntilReady();
        assertEquals("Closing panel", name(3));

        Database.clearDBTimeCheck();
        // At the newest version the legacy endpoint answers DO NOTHING, so no callback arrives.
        Recorder nothing = check();
        await(() -> !Database.isDatabaseDownloading());
        assertTrue(nothing.events.isEmpty());
        assertEquals(2, Database.getDatabaseVersion());

        // The legacy endpoint refuses an old app with a plain 400. That surfaces as the
        // unknown-database error, not as onOldAppError.
        server.minAppVersion = 100;
        Database.clearDBTimeCheck();
        Recorder refused = check();
        await(() -> !refused.events.isEmpty());
        assertEquals("error " + context.getString(R.string.error_database_unknown), refused.events.get(0));
    }
}
