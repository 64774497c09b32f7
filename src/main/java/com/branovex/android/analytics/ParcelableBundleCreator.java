/*
 * Turns parcel data back into a ParcelableBundle by reading exactly one Bundle.
 */
package com.branovex.android.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link ParcelableBundle} from the single bundle its writeToParcel writes.
 */
final class ParcelableBundleCreator implements Parcelable.Creator<ParcelableBundle> {
    @Override
    public ParcelableBundle createFromParcel(Parcel source) {
        // Passing ParcelableBundle's class loader lets Parcelable values inside the bundle be
        // unmarshalled later.
        return new ParcelableBundle(source.readBundle(ParcelableBundle.class.getClassLoader()));
    }

    @Override
    public ParcelableBundle[] newArray(int size) {
        return new ParcelableBundle[size];
    }
}
