/*
 * Parcelable creator that rebuilds a TrackDescriptor through its Parcel constructor and allocates
 * typed arrays of the requested size.
 */
package com.branovex.android.player.track;

import android.os.Parcel;
import android.os.Parcelable;

final class TrackDescriptorCreator implements Parcelable.Creator<TrackDescriptor> {

    @Override
    public TrackDescriptor createFromParcel(Parcel source) {
        return new TrackDescriptor(source);
    }

    @Override
    public TrackDescriptor[] newArray(int size) {
        return new TrackDescriptor[size];
    }

}
