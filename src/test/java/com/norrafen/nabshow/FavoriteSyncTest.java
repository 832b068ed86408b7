/*
 * Checks favorite sync between the local user database and either the EB proxy or, with external
 * sync off, the platform API of StubServer. Each test starts from version 1 of the conference
 * database copied in as nab.sqlite and a proxy user logged in through LoginTest.login. This object
 * is registered on the Otto bus, where it records in order each FavoriteChange and the success
 * flag of each finished sync. sync() waits for the callback and then idles the looper once more
 * before the asserts read the tables, the server maps and the events.
 */
package com.norrafen.nabshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.pritelor.core.model.Product;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FavoriteManager;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.SyncFavorite;
import com.selbero.azimov.model.userData.UserDataBase;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.Sync;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FavoriteSyncTest extends AppTestCase {

    private static final String USER = "ada@example.com";

    /**
     * Filled by the two subscribers in arrival order: FavoriteChange objects and the Boolean
     * result of each sync.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onFavoriteChange(FavoriteChange change) {
        events.add(change);
    }

    @Subscribe
    public void onSyncFinished(FavoriteSyncApi.OnFavoriteSyncFinished finished) {
        events.add(finished.success);
    }

    @Before
    public void openDatabaseAndLogIn() throws Exception {
        File packaged = new File(Database.getDatabaseFolder(context), "nab.sqlite");
        packaged.getParentFile().mkdirs();
        Files.copy(server.database("nab", 1, false).toPath(), packaged.toPath());
        assertTrue(Database.checkDatabaseAvailableAppStart(context) && Database.openAvailableDatabase(context));
        // The pair must be in the server's users map before login, or the proxy answers error
        // 1001.
        server.users.put(USER, "pw");
        assertTrue(LoginTest.login(USER, "pw"));
        // Registering after login means the list only holds what is posted from here on.
        BusProvider.getInstance().register(this);
    }

    @After
    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Writes an event favorite as if made on this device, dated now. Active 1 adds it and 0
     * removes it.
     */
    private static void favorite(long eventSerial, int active) {
        new FavoriteManager().updateEventFavorites(new SyncFavorite<>(new Date(), new Event(eventSerial), active),
                UserDataBase.SOURCE_DEVICE, null);
    }

    private static boolean sync() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        Product.getInstance().getFavoriteSyncApi().syncFavorites(result::set);
        await(() -> result.get() != null);
        // A second idle of the main looper gives posts queued behind the callback a chance to run.
        await(() -> true);
        return result.get();
    }

    /** The local favorites of a type as "serial synced active" rows. */
    private static TreeSet<String> local(FavoriteSyncApi.FavoriteObjectType type) {
        TreeSet<String> rows = new TreeSet<>();
        // Each row becomes "serial synced active", for example "1 1 1" for serial 1, synced and
        // active. The TreeSet sorts the rows, so toString is stable.
        Cursor cursor = UserDataBase.getDb().rawQuery("SELECT serial, synced, active FROM " + type.favoritesTable, null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getLong(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
        }
        cursor.close();
        return rows;
    }

    private Map<String, String> serverFavorites() {
        return server.proxyFavorites.computeIfAbsent(USER, user -> new ConcurrentHashMap<>());
    }

    @Test
    public void deviceFavoritesAreSentAndTheServersActiveSetIsTaken() throws Exception {
        favorite(1, 1);
        favorite(2, 1);
        VenueFavorites.addVenue(new Venue(1), 0, 1, "2026-12-01T10:00:00Z", UserDataBase.SOURCE_DEVICE);
        IndexFavorites.addIndex(new Index(1), 0, 1, "2026-12-01T10:00:00Z", UserDataBase.SOURCE_DEVICE);
        // Key "a A100" is an attendee favorite present only on the server. The attendee assert
        // below expects it locally as serial 1.
        serverFavorites().put("a A100", "2026-11-30T09:00:00Z");

        assertTrue(sync());

        TreeSet<String> sent = new TreeSet<>();
        for (int i = 0; i < server.lastFavsRequest.getJSONArray("data").length(); i++) {
            JSONObject item = server.lastFavsRequest.getJSONArray("data").getJSONObject(i);
            sent.add(item.getString("type") + " " + item.getString("object_id") + " " + item.getString("subtype") + " " + item.getString("value"));
        }
        // Each active local favorite goes out with the object id and subtype of its row in the
        // conference database, and value 1.
        assertEquals("[e E100 session 1, e E200 workshop 1, et T100 track 1, v V100 hall 1]", sent.toString());
        // The synced column turns to 1 for every row that was sent.
        assertEquals("[1 1 1, 2 1 1]", local(FavoriteSyncApi.FavoriteObjectType.event).toString());
        assertEquals("[1 1 1]", local(FavoriteSyncApi.FavoriteObjectType.venue).toString());
        assertEquals("[1 1 1]", local(FavoriteSyncApi.FavoriteObjectType.index).toString());
        assertEquals("[1 1 1]", local(FavoriteSyncApi.FavoriteObjectType.attendee).toString());
        await(() -> events.size() == 2);
        // Five changes: the four favorites sent plus the attendee taken from the server.
        assertEquals(5, ((FavoriteChange) events.get(0)).favorites.size());
        assertEquals(true, events.get(1));
    }

    @Test
    public void removalsReachBothSidesAndUnknownServerItemsAreSkipped() {
        favorite(1, 1);
        favorite(2, 1);
        assertTrue(sync());
        // Event 1 is removed on the device while the server gains E999, which has no row in the
        // conference database.
        favorite(1, 0);
        serverFavorites().put("e E999", "2026-11-30T09:00:00Z");

        assertTrue(sync());
        // Event 1 is gone locally and E100 is gone on the server, while E999 adds no local event.
        assertEquals("[2 1 1]", local(FavoriteSyncApi.FavoriteObjectType.event).toString());
        assertFalse(serverFavorites().containsKey("e E100"));
        // The first sync posted one change and one result, so index 2 is this sync's change,
        // holding one favorite.
        assertEquals(1, ((FavoriteChange) events.get(2)).favorites.size());
    }

    @Test
    public void onlyTheConfiguredTypesAreSentAndCleared() throws Exception {
        // Only type e is synced, so one item is sent and the venue stays unsynced, with 0 in the
        // middle column.
        setting("API_EB_proxy_favorite_types_to_sync", "[\"e\"]");
        favorite(1, 1);
        VenueFavorites.addVenue(new Venue(1), 0, 1, "2026-12-01T10:00:00Z", UserDataBase.SOURCE_DEVICE);
        assertTrue(sync());
        assertEquals(1, server.lastFavsRequest.getJSONArray("data").length());
        assertEquals("[1 0 1]", local(FavoriteSyncApi.FavoriteObjectType.venue).toString());

        // With an empty list no favs request reaches the proxy, as the null lastFavsRequest shows,
        // yet the sync still reports success.
        setting("API_EB_proxy_favorite_types_to_sync", "[]");
        server.lastFavsRequest = null;
        assertTrue(sync());
        assertNull(server.lastFavsRequest);
    }

    @Test
    public void aWrongPairOrAnUnreachableProxyFailsAndLeavesFavoritesAlone() {
        favorite(1, 1);
        // Keeps the stored user id but pairs it with a token the server never issued.
        Sync.setExterUser(Sync.getExterUserId(), "wrong");
        assertFalse(sync());
        await(() -> !events.isEmpty());
        assertEquals(false, events.get(0));
        // After the failure the favorite stays unsynced.
        assertEquals("[1 0 1]", local(FavoriteSyncApi.FavoriteObjectType.event).toString());

        // With the server stopped the request cannot connect. The sync must still call back with
        // false, or await times out.
        server.stop();
        assertFalse(sync());
    }

    @Test
    public void withExternalSyncOffThePlatformSyncsTheFavorites() {
        // Key "event 1" is the platform API's type-and-serial form. The null lastFavsRequest shows
        // the proxy was not used.
        setting("CONFIG_external_sync_enabled", "false");
        favorite(1, 1);
        assertTrue(sync());
        assertEquals("[1 1 1]", local(FavoriteSyncApi.FavoriteObjectType.event).toString());
        assertTrue(server.platformFavorites.get(USER).containsKey("event 1"));
        assertNull(server.lastFavsRequest);
    }
}
