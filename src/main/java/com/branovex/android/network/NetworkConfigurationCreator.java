/*
 * Rebuilds NetworkConfiguration objects from a Parcel through its package-private constructor, and
 * allocates typed arrays of the requested size for Parcel reads.
 */
package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

final class NetworkConfigurationCreator implements Parcelable.Creator<NetworkConfiguration> {
    @Override
    public NetworkConfiguration createFromParcel(Parcel source) {
        return new NetworkConfiguration(source);
    }

    @Override
    public NetworkConfiguration[] newArray(int size) {
        return new NetworkConfiguration[size];
    }
}
