/*
 * Parcelable creator for DrmTodayConfiguration: rebuilds instances through its package-private
 * Parcel constructor and allocates typed arrays of the requested size.
 */
package com.branovex.android.drm;

import android.os.Parcel;
import android.os.Parcelable;

final class DrmTodayConfigurationCreator implements Parcelable.Creator<DrmTodayConfiguration> {
    DrmTodayConfigurationCreator() {
    }

    @Override
    public DrmTodayConfiguration createFromParcel(Parcel in) {
        return new DrmTodayConfiguration(in);
    }

    @Override
    public DrmTodayConfiguration[] newArray(int size) {
        return new DrmTodayConfiguration[size];
    }
}
