/*
 * Rebuilds RetryConfiguration objects from a Parcel through its protected constructor, and
 * allocates typed arrays of the requested size for Parcel reads.
 */
package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

final class RetryConfigurationCreator implements Parcelable.Creator<RetryConfiguration> {
    @Override
    public RetryConfiguration createFromParcel(Parcel source) {
        return new RetryConfiguration(source);
    }

    @Override
    public RetryConfiguration[] newArray(int size) {
        return new RetryConfiguration[size];
    }
}
