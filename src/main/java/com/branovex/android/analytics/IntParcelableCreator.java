/*
 * Rebuilds IntParcelable instances from a Parcel through their Parcel constructor and supplies
 * typed arrays to the Parcelable framework.
 */
package com.branovex.android.analytics;

import android.os.Parcel;
import android.os.Parcelable;

final class IntParcelableCreator implements Parcelable.Creator<IntParcelable> {
    @Override
    public IntParcelable createFromParcel(final Parcel in) {
        return new IntParcelable(in);
    }

    @Override
    public IntParcelable[] newArray(final int size) {
        return new IntParcelable[size];
    }
}
