package com.pritelor.ebproxy.favs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.ebproxy.config.EBProxyConfig;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates between the configured favorite types, the one- or two-letter type codes used on the
 * wire, and the local favorite tables.
 */
public class EBProxyFavsHelper {

    private static final String TAG = EBProxyFavsHelper.class.getSimpleName();

    private final EBProxyConfig mConfig;

    public EBProxyFavsHelper(@NonNull final EBProxyConfig config) {
        mConfig = config;
    }

    /**
     * Re-reads the config on every call. Duplicate entries collapse, and unknown or unreadable
     * entries are logged and skipped, so the result may be empty.
     */
    @NonNull
    public Set<FavoriteSyncApi.FavoriteObjectType> getFavTypes() {
        final Set<FavoriteSyncApi.FavoriteObjectType> favTypeSet = new HashSet<>();

        // gather the favorite types to sync from the config object
        final JSONArray jsonFavTypes = mConfig.favoriteTypesToSync();
        for( int i = 0; i < jsonFavTypes.length(); i++) {
            try {
                final String shortType = jsonFavTypes.getString(i);
                final FavoriteSyncApi.FavoriteObjectType favType = getFavTypeFromShortType(shortType);
                if( favType == null) {

                    // unable to get the fav type from the json so log an error
                    Log.d(TAG, "getFavTypes: unable to find favorite type for: " + shortType);
                } else {
                    favTypeSet.add(favType);
                }
            } catch (JSONException e) {
                Log.d(TAG, "getFavTypes: " + e.getMessage());
            }
        }

        return favTypeSet;
    }

    /**
     * On a JSONException the partly built object is returned rather than thrown. sso_token is left
     * out when it has no value.
     */
    @NonNull
    public JSONObject createRequestJson(@NonNull final String ssoId, @Nullable final String ssoToken, @NonNull final List<EBProxyFavsRequestItem> unsyncedFavItemList) {

        // build the request json body
        final JSONObject requestJson = new JSONObject();
        try {

            // add the sso id
            requestJson.put("sso_id", ssoId);

            // add the sso token if we have one
            if(Util.hasValue(ssoToken)) {
                requestJson.put("sso_token", ssoToken);
            }

            // add the data
            final JSONArray dataJson = new JSONArray();
            for( final EBProxyFavsRequestItem favItem : unsyncedFavItemList ) {

                // create data json
                final JSONObject favItemJson = new JSONObject();

                // add in the fields
                favItemJson.put("object_id", favItem.getObjectId());
                // If the short type is null, org.json's put removes the key, so that item would
                // carry no "type".
                favItemJson.put("type", getShortTypeForFavType(favItem.getType()));
                favItemJson.put("subtype", favItem.getSubType());
                favItemJson.put("timestamp", favItem.getTimestamp());
                // The value is sent as a string, for example 1 becomes "1".
                favItemJson.put("value", String.valueOf(favItem.getValue()));

                dataJson.put(favItemJson);
            }

            // now that we have added all the data json, add the data to the request json
            requestJson.put("data", dataJson);

        } catch (JSONException e) {
            Log.d(TAG, "createRequestJson: " + e.getMessage());
        }

        return requestJson;
    }

    /**
     * Only items that fail to parse are skipped and logged. A missing top-level error_code reads
     * as 0, which callers treat as success. Items of unknown type are skipped without a log.
     */
    @NonNull
    public EBProxyFavsResponse parseResponseJson(@NonNull final JSONObject jsonObject) throws JSONException {
        final String requestId = jsonObject.optString("request_id", null);
        final String message = jsonObject.optString("msg", null);
        final int errorCode = jsonObject.optInt("error_code", 0);

        // get the data array as it contains details on the favorites added (or removed if the value = 0)
        final JSONArray jsonDataArr = jsonObject.optJSONArray("data");

        // create a map to hold the favorites loaded from the json
        final Map<FavoriteSyncApi.FavoriteObjectType, List<EBProxyFavsResponse.FavItem>> favTypeFavItemMap = new HashMap<>();

        // json data not null so loop through and gather the items contained within it
        if(jsonDataArr != null) {

            // now that we have the response array, loop through and get the items from it
            for (int i = 0; i < jsonDataArr.length(); i++) {
                try {

                    final JSONObject jsonDataItem = jsonDataArr.getJSONObject(i);
                    final String type = jsonDataItem.getString("type");
                    final FavoriteSyncApi.FavoriteObjectType favType = getFavTypeFromShortType(type);

                    // not null, this is a supported type so parse the json for this item
                    if (favType != null) {

                        // get the details about this fav item
                        final String objectId = jsonDataItem.getString("object_id");
                        final String timestamp = jsonDataItem.optString("timestamp");
                        // A missing or empty timestamp falls back to the current time.
                        final Date date = Util.hasValue(timestamp) ? DateUtil.datetimeFromIso8601(timestamp) : new Date();
                        // org.json's getInt accepts a number or a numeric string. A missing or
                        // non-numeric value drops the item.
                        final int active = jsonDataItem.getInt("value");
                        final int itemErrorCode = jsonDataItem.optInt("error_code", 0);

                        // gather the list of items for this fav type
                        List<EBProxyFavsResponse.FavItem> favItemList = favTypeFavItemMap.get(favType);
                        if (favItemList == null) {

                            // create a list and add to the map
                            favItemList = new ArrayList<>();
                            favTypeFavItemMap.put(favType, favItemList);
                        }

                        // create a fav item and add it to the list
                        favItemList.add(new EBProxyFavsResponse.FavItem(objectId, favType, date, active, itemErrorCode));
                    }
                } catch (JSONException e) {

                    // error parsing the json object, log and error and continue
                    Log.d(TAG, "parseResponseJson: error parsing response item: " + e.getMessage());
                }
            }
        }

        return new EBProxyFavsResponse(requestId, favTypeFavItemMap, message, errorCode);
    }

    /**
     * This must stay the exact inverse of getShortTypeForFavType, and both sides of the sync
     * depend on these codes. Null, empty or unknown input returns null.
     */
    @Nullable
    public FavoriteSyncApi.FavoriteObjectType getFavTypeFromShortType(String shortType) {
        FavoriteSyncApi.FavoriteObjectType favoriteObjectType = null;
        if(!TextUtils.isEmpty(shortType)) {
            switch (shortType) {
                case "e":
                    favoriteObjectType = FavoriteSyncApi.FavoriteObjectType.event;
                    break;
                case "et":
                    favoriteObjectType = FavoriteSyncApi.FavoriteObjectType.index;
                    break;
                case "v":
                    favoriteObjectType = FavoriteSyncApi.FavoriteObjectType.venue;
                    break;
                case "a":
                    favoriteObjectType = FavoriteSyncApi.FavoriteObjectType.attendee;
                    break;
            }
        }

        return favoriteObjectType;
    }

    /**
     * Returns null for any enum value not listed here.
     */
    @Nullable
    public String getShortTypeForFavType(@NonNull final FavoriteSyncApi.FavoriteObjectType favType) {
        String shortType = null;
        switch (favType) {
            case event:
                shortType = "e";
                break;
            case index:
                shortType = "et";
                break;
            case venue:
                shortType = "v";
                break;
            case attendee:
                shortType = "a";
                break;
        }

        return shortType;
    }

    /**
     * Deletes every row of the type's table with no where clause. Errors are logged and swallowed,
     * so callers cannot tell whether the clear happened.
     */
    public void removeAllDbFavorites(final @NonNull FavoriteSyncApi.FavoriteObjectType favType, final @NonNull SQLiteDatabase db) {

        // get the table name for the fav type
        final String tableName;
        switch (favType) {
            case event:
                tableName = "EventFavorites";
                break;
            case index:
                tableName = "IndexFavorites";
                break;
            case venue:
                tableName = "VenueFavorites";
                break;
            case attendee:
                tableName = "AttendeeFavorites";
                break;
            default:
                tableName = null;
                break;
        }

        // if we have a table name, remove all the existing favorites
        if(tableName != null) {
            try {
                db.delete(tableName, null, null);
            } catch (SQLiteException | IllegalStateException e) {
                Log.d(TAG, "removeAllDbFavorites: error removing " + favType + " favorites: " + e.getMessage());
            }
        }
    }
}
