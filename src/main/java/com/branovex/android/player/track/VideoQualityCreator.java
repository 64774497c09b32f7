/*
 * Lets Android rebuild VideoQuality objects and arrays from parcels through VideoQuality's Parcel
 * constructor.
 */
package com.branovex.android.player.track;

import android.os.Parcel;
import android.os.Parcelable;

final class VideoQualityCreator implements Parcelable.Creator<VideoQuality> {
    public VideoQuality createFromParcel(Parcel source) {
        return new VideoQuality(source);
    }

    public VideoQuality[] newArray(int size) {
        return new VideoQuality[size];
    }
}
