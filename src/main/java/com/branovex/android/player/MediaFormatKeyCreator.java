/*
 * Android parceling hook for MediaFormatKey: it rebuilds an instance through the class's Parcel
 * constructor and allocates a typed array of the requested size.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MediaFormatKey through its Parcel constructor.
 */
final class MediaFormatKeyCreator implements Parcelable.Creator<MediaFormatKey> {
    public MediaFormatKey createFromParcel(Parcel parcel) {
        return new MediaFormatKey(parcel);
    }

    public MediaFormatKey[] newArray(int size) {
        return new MediaFormatKey[size];
    }
}
