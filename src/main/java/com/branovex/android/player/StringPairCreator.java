/*
 * Parcelable creator for StringPair: rebuilds an instance through its Parcel constructor, and
 * newArray returns an array of nulls of the requested length.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

final class StringPairCreator implements Parcelable.Creator<StringPair> {
    @Override
    public StringPair createFromParcel(Parcel source) {
        return new StringPair(source);
    }

    @Override
    public StringPair[] newArray(int size) {
        return new StringPair[size];
    }
}
