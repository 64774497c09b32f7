/*
 * Recreates SubtitleStyle objects from a Parcel through SubtitleStyle's Parcel constructor, and
 * allocates typed arrays for unparceling.
 */
package com.branovex.android.subtitles;

import android.os.Parcel;
import android.os.Parcelable;

final class SubtitleStyleCreator implements Parcelable.Creator<SubtitleStyle> {

    @Override
    public SubtitleStyle createFromParcel(Parcel in) {
        return new SubtitleStyle(in);
    }

    @Override
    public SubtitleStyle[] newArray(int size) {
        return new SubtitleStyle[size];
    }
}
