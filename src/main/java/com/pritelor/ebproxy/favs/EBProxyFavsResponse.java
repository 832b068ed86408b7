/*
 * Parsed form of the proxy's favorite sync reply, built by EBProxyFavsHelper.parseResponseJson and
 * read by EBProxyFavoriteSyncApi. Only when the top-level error code is 0 does processResponse
 * clear the local favorite tables and rebuild them from the per-type item lists held here.
 */
package com.pritelor.ebproxy.favs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.services.FavoriteSyncApi;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class EBProxyFavsResponse {

    private final String mRequestId;
    /**
     * Only types with at least one parsed item appear as keys; a reply without a "data" array
     * gives an empty map.
     */
    private final Map<FavoriteSyncApi.FavoriteObjectType, List<FavItem>> mFavTypeFavItemMap;
    private final String mMessage;
    private final int mErrorCode;

    public EBProxyFavsResponse(@Nullable final String requestId, @NonNull final Map<FavoriteSyncApi.FavoriteObjectType, List<FavItem>> favTypeFavItemMap, @Nullable final String message, final int errorCode) {
        mRequestId = requestId;
        mFavTypeFavItemMap = favTypeFavItemMap;
        mMessage = message;
        mErrorCode = errorCode;
    }

    @Nullable
    public String getRequestId() {
        return mRequestId;
    }

    @NonNull
    public Map<FavoriteSyncApi.FavoriteObjectType, List<FavItem>> getFavTypeFavItemMap() {
        return mFavTypeFavItemMap;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public static class FavItem {

        private final String mObjectId;
        private final FavoriteSyncApi.FavoriteObjectType mType;
        private final Date mDate;
        /**
         * Copy of the item's "value", passed unchanged as the active flag to each favorite store.
         */
        private final int mActive;
        /**
         * 0 marks the item synced with server as source during processing; any other code stores
         * it unsynced with device source.
         */
        private final int mErrorCode;

        public FavItem(@NonNull final String objectId, @NonNull final FavoriteSyncApi.FavoriteObjectType type, @Nullable final Date date, final int active, final int errorCode) {
            mObjectId = objectId;
            mType = type;
            // Falls back to construction time, so getDate never returns null.
            mDate = date == null ? new Date() : date;
            mActive = active;
            mErrorCode = errorCode;
        }

        @NonNull
        public String getObjectId() {
            return mObjectId;
        }

        @NonNull
        public FavoriteSyncApi.FavoriteObjectType getType() {
            return mType;
        }

        @NonNull
        public Date getDate() {
            return mDate;
        }

        public int getActive() {
            return mActive;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }
}
