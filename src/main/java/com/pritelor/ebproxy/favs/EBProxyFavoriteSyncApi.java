package com.pritelor.ebproxy.favs;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.pritelor.ebproxy.EBProxyAPIRequestFactory;
import com.pritelor.ebproxy.EBProxyEndpoint;
import com.pritelor.ebproxy.config.EBProxyConfig;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.SyncFavorite;
import com.selbero.azimov.model.userData.UserDataBase;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncPackage;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorites api that syncs with event base's favorites api
 */
public class EBProxyFavoriteSyncApi extends FavoriteSyncApi {

    private static final String TAG = "EBProxyFavoriteSyncApi";

    /**
     * Supplies the configured favorite types and the request and response JSON handling for this
     * class.
     */
    protected final EBProxyFavsHelper mHelper = new EBProxyFavsHelper(new EBProxyConfig());

    /**
     * When external sync is disabled, this defers entirely to the base class. Otherwise it sends
     * one request that carries the unsynced favorites of every configured type.
     */
    @Override
    protected void sendSyncRequest(@Nullable final OnFinishListener onFinishListener) {

        // external sync flag is false so perform normal sync request
        if( !CONFIG.isExternalSyncEnabled() ) {
            super.sendSyncRequest(onFinishListener);
            return;
        }

        // build and send the request to the ebproxy api

        // get the favorite types to sync
        final Set<FavoriteObjectType> favTypeSet = mHelper.getFavTypes();
        // With no configured types, this reports success without any network call and without
        // posting OnFavoriteSyncFinished.
        if( favTypeSet.isEmpty() ) {
            onFinish(onFinishListener, true);
            return;
        }

        // gather the unsynced favorites for each type
        final List<EBProxyFavsRequestItem> unsyncedFavItemList = new ArrayList<>();
        // The type set is a HashSet, so the order of types in the request body is not fixed. Items
        // keep cursor order only within a type.
        for( final FavoriteObjectType favType : favTypeSet ) {
            unsyncedFavItemList.addAll(getUnsyncedFavoritesForFavType(favType));
        }

        // create the api request object
        final ApiRequest apiRequest = createApiRequest(onFinishListener, unsyncedFavItemList);

        // send the request
        apiRequest.startRequest();
    }

    /**
     * The same item list is passed to both the request body and the response listener. The
     * listener is handed that list, but processResponse rebuilds local favorites from the
     * response alone.
     */
    @NonNull
    protected ApiRequest createApiRequest(@Nullable final OnFinishListener onFinishListener, @NonNull final List<EBProxyFavsRequestItem> unsyncedFavItemList) {

        // get api request for the fav sync endpoint
        final EBProxyAPIRequestFactory requestFactory = new EBProxyAPIRequestFactory(new EBProxyConfig());
        return requestFactory.createApiRequestForEndpoint(EBProxyEndpoint.FAV_SYNC)
                .withJSONObject(createRequestJson(Sync.getExterUserId(), Sync.getExterToken(), unsyncedFavItemList))
                .withJsonObjectListener(createResponseListener(onFinishListener, unsyncedFavItemList));
    }

    protected JSONObject createRequestJson(@NonNull final String ssoId, @Nullable final String ssoToken, @NonNull final List<EBProxyFavsRequestItem> unsyncedFavItemList) {
        return mHelper.createRequestJson(ssoId, ssoToken, unsyncedFavItemList);
    }

    /**
     * Any failure before parsing calls the listener with false and posts no bus event. Parsing and
     * database writes run through ThreadManager, which is why processResponse is marked as a
     * worker-thread method.
     */
    protected ApiRequest.OnJsonObjectListener createResponseListener(@Nullable final OnFinishListener onFinishListener, @NonNull final List<EBProxyFavsRequestItem> unsyncedFavItemList) {
        return new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, final JSONObject jsonObject) {

                // success and json object not null so process the response from the server in
                // a background thread and send callback
                if(success && jsonObject != null) {

                    // handle the rest of the response on a background thread
                    ThreadManager.getInstance().run(new Runnable() {
                        @Override
                        @WorkerThread
                        public void run() {

                            // A top-level error_code of 0 counts as success, and the parser also
                            // defaults a missing error_code to 0. On success the response is
                            // treated as the full set of active favorites, so local favorites of
                            // the configured types are cleared first.
                            try {

                                // parse the json and get a json response object
                                final EBProxyFavsResponse response = parseResponse(jsonObject);

                                // check for error code
                                final boolean isSuccessful = response.getErrorCode() == 0;

                                // successful response so process it
                                if(isSuccessful) {

                                    // process the response as the complete set of active favorites
                                    processResponse(response, unsyncedFavItemList, true);

                                }

                                // report the result and broadcast the sync finished event on the bus
                                onFinish(onFinishListener, isSuccessful);
                                // This is posted after the callback for both outcomes, but not
                                // when parsing throws.
                                BusProvider.post(new OnFavoriteSyncFinished(isSuccessful));

                            } catch (JSONException e) {

                                // could not parse the json response so log an error and shoot callback
                                // with error
                                Log.d(TAG, "onJsonObjectReady: error parsing response: " + e.getMessage());
                                onFinish(onFinishListener, false);
                            }
                        }
                    });
                } else {

                    // failed to get a response from the server, either success was false or the json
                    // object was null. Shoot callback with error
                    onFinish(onFinishListener, false);
                }
            }
        };
    }

    /**
     * Builds request items from the unsynced cursor for one type. If the cursor or the content
     * database is null, the result is empty. If a SQLiteException occurs partway, the items
     * gathered so far are still returned.
     */
    @NonNull
    @WorkerThread
    protected List<EBProxyFavsRequestItem> getUnsyncedFavoritesForFavType(final FavoriteObjectType favType) {

        // gather the unsynced favorites for this fav type
        final List<EBProxyFavsRequestItem> unsyncedFavItemList = new ArrayList<>();
        final Cursor unsyncedCursor = new SyncPackage().getUnsyncedExternalByType(favType);
        if( unsyncedCursor != null ) {

            // get the database
            final SqliteDB db = Database.getDB();
            if( db != null ) {

                // The reads inside the loop are wrapped in one transaction on the content
                // database. The cursor is closed in finally whether or not the loop completes.
                try {

                    // now that we have the database, begin a transaction
                    db.beginTransaction();

                    // now loop through the unsynced data
                    while(unsyncedCursor.moveToNext()) {

                        // gather the info we need to create a request item
                        final long serial = unsyncedCursor.getInt(1);
                        // Cursor columns are read by position: 1 is the serial, 2 is the timestamp
                        // and 3 is the favorite value. A change to the cursor's column order would
                        // silently change these.
                        final String timestamp = unsyncedCursor.getString(2);
                        final int favVal = unsyncedCursor.getInt(3);

                        // get the original serial
                        final String originalSerial = mFavoriteManager.getOriginalSerialFromSerial(favType, serial);

                        // get the data object based on the favorite type
                        final DataObject dbo;
                        // Types outside these four yield no data object, so their rows are
                        // dropped. Rows without an original serial are also dropped, so the server
                        // never receives a local serial.
                        switch (favType) {
                            case event:
                                dbo = new Event(serial);
                                break;
                            case index:
                                dbo = new Index(serial);
                                break;
                            case venue:
                                dbo = new Venue(serial);
                                break;
                            case attendee:
                                dbo = new Attendee(serial);
                                break;
                            default:
                                dbo = null;
                                break;
                        }

                        // if we have a data object and an original serial, add the request item to the list
                        if(dbo != null && !TextUtils.isEmpty(originalSerial)) {

                            // get the details display type from the data object
                            final String subType = dbo.getDetailsDisplayType();

                            // add the request item
                            unsyncedFavItemList.add(new EBProxyFavsRequestItem(originalSerial, favType, subType, timestamp, favVal));
                        }
                    }

                    // set the transaction to be successful
                    db.setTransactionSuccessful();

                } catch (SQLiteException e) {
                    Log.d(TAG, "getUnsyncedFavoritesForFavType: " + e.getMessage());
                } finally {

                    // in all scenarios end the transaction
                    db.endTransaction();

                    // close the cursor
                    DatabaseUtil.closeCursor(unsyncedCursor);
                }
            } else {
                DatabaseUtil.closeCursor(unsyncedCursor);
            }
        }

        return unsyncedFavItemList;
    }

    @WorkerThread
    @NonNull
    protected EBProxyFavsResponse parseResponse(@NonNull final JSONObject jsonObject) throws JSONException {
        return mHelper.parseResponseJson(jsonObject);
    }

    /**
     * Applies server items to the user database and posts one change event for everything touched.
     * If the user database is null, nothing is cleared, applied or posted.
     */
    @WorkerThread
    protected void processResponse(@NonNull final EBProxyFavsResponse response, @NonNull final List<EBProxyFavsRequestItem> unsyncedFavItemList, final boolean isActiveFavoritesOnly) {

        // get the user database
        final SQLiteDatabase db = UserDataBase.getDb();
        if(db != null) {

            // the clear below and the writes share one transaction, so a failed write keeps the local favorites
            db.beginTransaction();

            // if we're dealing with only active favorites, then remove all of the local favorites
            if(isActiveFavoritesOnly) {
                final Set<FavoriteObjectType> favTypeSet = mHelper.getFavTypes();
                for(final FavoriteObjectType favType : favTypeSet) {
                    mHelper.removeAllDbFavorites(favType, db);
                }
            }

            // keep a list of the changed objects so that they can be posted by our bus
            final List<FavoriteChange.FavoriteInfo> changedObjectList = new ArrayList<>();

            try {

                // The map can include types that the parser recognises but the config does not
                // list. Those are applied without the clear above.
                final Map<FavoriteObjectType, List<EBProxyFavsResponse.FavItem>> responseMap = response.getFavTypeFavItemMap();
                for (final Map.Entry<FavoriteObjectType, List<EBProxyFavsResponse.FavItem>> typeEntry : responseMap.entrySet()) {

                    // now loop through the items for this entry
                    for (final EBProxyFavsResponse.FavItem favItem : typeEntry.getValue()) {

                        // find the serial for the favorite's original serial
                        final long serial = mFavoriteManager.getSerialFromOriginalSerial(typeEntry.getKey(), favItem.getObjectId());
                        // -1 means the server id has no local object, so that item is skipped and
                        // not reported as changed.
                        if (serial == -1) {
                            Log.d(TAG, "processResponse: no serial found for: " + favItem.getObjectId());
                            continue;
                        }

                        // items without an error are marked as synced and coming from the server
                        int synced = 0;
                        int source = UserDataBase.SOURCE_DEVICE;
                        if(favItem.getErrorCode() == 0) {
                            synced = 1;
                            source = UserDataBase.SOURCE_SERVER;
                        }

                        // convert the date to a string
                        final String iso8601Date = DateUtil.getDatetimeAsUtcIsoString(favItem.getDate());

                        // Events go through the favorite manager with only the source, and the
                        // synced flag is not passed. The other types write synced, active, date
                        // and source directly.
                        switch (typeEntry.getKey()) {
                            case event:

                                // create a data object
                                final Event event = new Event(serial);

                                // change the favorites for this event
                                mFavoriteManager.updateEventFavorites(new SyncFavorite<Event>(favItem.getDate(), event, favItem.getActive()), source, null);

                                // add to the list of changed objects
                                changedObjectList.add(new FavoriteChange.FavoriteInfo(event));

                                break;
                            case index:

                                // create a data object
                                final Index index = new Index(serial);

                                // set the favorites status on the object
                                IndexFavorites.addIndex(index, synced, favItem.getActive(), iso8601Date, source);

                                // add to the list of changed objects
                                changedObjectList.add(new FavoriteChange.FavoriteInfo(index));

                                break;
                            case venue:

                                // create a data object
                                final Venue venue = new Venue(serial);

                                // set the favorites status on the object
                                VenueFavorites.addVenue(venue, synced, favItem.getActive(), iso8601Date, source);

                                // add to the list of changed objects
                                changedObjectList.add(new FavoriteChange.FavoriteInfo(venue));

                                break;
                            case attendee:

                                // set the favorites status on the attendee
                                mFavoriteManager.addAttendee(serial, synced, favItem.getActive(), iso8601Date, source);

                                // add to the list of changed objects
                                changedObjectList.add(new FavoriteChange.FavoriteInfo(new Attendee(serial)));

                                break;
                            default:
                                break;
                        }
                    }
                }

                // set the transaction to be successful
                db.setTransactionSuccessful();

            } catch (SQLiteException | IllegalStateException e) {
                Log.d(TAG, "processResponse: " + e.getMessage());
            } finally {

                // in all scenarios end the transaction
                db.endTransaction();
            }

            // send the fav change event with the changed objects
            sendFavoriteChangeEvent(changedObjectList);
        }
    }

    /**
     * Null-safe, because callers may pass no listener.
     */
    protected void onFinish(@Nullable final OnFinishListener onFinishListener, final boolean success) {
        if(onFinishListener != null) {
            onFinishListener.onFinish(success);
        }
    }
}
