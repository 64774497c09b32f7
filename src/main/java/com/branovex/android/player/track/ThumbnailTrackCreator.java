/*
 * Lets Android rebuild ThumbnailTrack objects and arrays from parcels, handing field reading to
 * ThumbnailTrack's Parcel constructor.
 */
package com.branovex.android.player.track;

import android.os.Parcel;
import android.os.Parcelable;

final class ThumbnailTrackCreator implements Parcelable.Creator<ThumbnailTrack> {
    public ThumbnailTrack createFromParcel(Parcel source) {
        return new ThumbnailTrack(source);
    }

    public ThumbnailTrack[] newArray(int size) {
        return new ThumbnailTrack[size];
    }
}
