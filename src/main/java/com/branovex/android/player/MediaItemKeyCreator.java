/*
 * Supplies Android's parcel machinery with MediaItemKey instances and correctly sized arrays when
 * unmarshalling.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates MediaItemKey instances from parcels.
 */
final class MediaItemKeyCreator implements Parcelable.Creator<MediaItemKey> {
    @Override
    public MediaItemKey createFromParcel(final Parcel parcel) {
        // All reading of fields from the parcel happens in the MediaItemKey parcel constructor.
        return new MediaItemKey(parcel);
    }

    @Override
    public MediaItemKey[] newArray(final int size) {
        return new MediaItemKey[size];
    }
}
