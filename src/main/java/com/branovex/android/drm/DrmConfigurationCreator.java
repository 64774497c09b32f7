/*
 * Parcelable creator for DrmConfiguration: rebuilds one instance through its Parcel constructor,
 * or allocates an empty array of the requested size.
 */
package com.branovex.android.drm;

import android.os.Parcel;
import android.os.Parcelable;

final class DrmConfigurationCreator implements Parcelable.Creator<DrmConfiguration> {
    DrmConfigurationCreator() {
    }

    @Override
    public DrmConfiguration createFromParcel(Parcel in) {
        return new DrmConfiguration(in);
    }

    @Override
    public DrmConfiguration[] newArray(int size) {
        return new DrmConfiguration[size];
    }
}
