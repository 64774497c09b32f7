/*
 * Parcel factory for TrackSelectionParams: createFromParcel leaves all reading to the Parcel
 * constructor, and newArray returns an array of the given size holding only nulls.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds TrackSelectionParams through its Parcel constructor.
 */
final class TrackSelectionParamsCreator implements Parcelable.Creator<TrackSelectionParams> {
    public TrackSelectionParams createFromParcel(Parcel parcel) {
        return new TrackSelectionParams(parcel);
    }

    public TrackSelectionParams[] newArray(int size) {
        return new TrackSelectionParams[size];
    }
}
