/*
 * Holds one local favorite change waiting to be sent to the proxy: the object's original serial,
 * its favorite type, the details display subtype, the stored timestamp and the favorite value.
 * EBProxyFavoriteSyncApi builds one per unsynced row that has a known original serial, and
 * EBProxyFavsHelper.createRequestJson turns each into a "data" entry, writing the type as its
 * short code and the value as a string. Equality and hashing cover all five fields.
 */
package com.pritelor.ebproxy.favs;

import android.support.annotation.NonNull;

import com.selbero.azimov.services.FavoriteSyncApi;

import java.util.Objects;

public class EBProxyFavsRequestItem {

    private final String mObjectId;
    private final FavoriteSyncApi.FavoriteObjectType mType;
    private final String mSubType;
    private final String mTimestamp;
    private final int mValue;

    /**
     * Nothing is checked here, but equals dereferences the four object fields, so each must be
     * non-null.
     */
    public EBProxyFavsRequestItem(@NonNull final String objectId, @NonNull final FavoriteSyncApi.FavoriteObjectType type, @NonNull final String subType, @NonNull final String timestamp, final int value) {
        mObjectId = objectId;
        mType = type;
        mSubType = subType;
        mTimestamp = timestamp;
        mValue = value;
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
    public String getSubType() {
        return mSubType;
    }

    @NonNull
    public String getTimestamp() {
        return mTimestamp;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean equals(final Object o) {

        // only check for equality if o is not null and is a FavRequestItem
        final boolean equals;
        // A null or foreign object falls to Object.equals, which compares identity and so returns
        // false.
        if( o != null && o instanceof EBProxyFavsRequestItem) {
            final EBProxyFavsRequestItem otherFavRequestItem = (EBProxyFavsRequestItem)o;

            // compare the object id, type, sub type, timestamp and value
            equals = mObjectId.equals(otherFavRequestItem.getObjectId()) &&
                    mType.equals(otherFavRequestItem.getType()) &&
                    mSubType.equals(otherFavRequestItem.getSubType()) &&
                    mTimestamp.equals(otherFavRequestItem.getTimestamp()) &&
                    mValue == otherFavRequestItem.getValue();
        } else {
            equals  = super.equals(o);
        }

        return equals;
    }

    /**
     * Hashes the same five fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mObjectId, mType, mSubType, mTimestamp, mValue);
    }
}
