/*
 * Rebuilds MediaItemConfig objects from a Parcel and allocates arrays of them, serving as the
 * Parcelable.Creator that Android's parcel machinery calls when unmarshalling.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for {@link MediaItemConfig} parcels.
 */
final class MediaItemConfigCreator implements Parcelable.Creator<MediaItemConfig> {
    @Override
    public MediaItemConfig createFromParcel(Parcel source) {
        // Reading fields from the parcel is left to the MediaItemConfig parcel constructor.
        return new MediaItemConfig(source);
    }

    /**
     * A negative size throws NegativeArraySizeException, as with any Java array allocation.
     */
    @Override
    public MediaItemConfig[] newArray(int size) {
        // The array's elements start out null.
        return new MediaItemConfig[size];
    }
}
