/*
 * Parcel reading happens wholly in the CatchupConfiguration Parcel constructor; this creator only
 * forwards the parcel and sizes new arrays.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds CatchupConfiguration objects through their Parcel constructor.
 */
final class CatchupConfigurationCreator implements Parcelable.Creator<CatchupConfiguration> {
    @Override
    public CatchupConfiguration createFromParcel(Parcel in) {
        return new CatchupConfiguration(in);
    }

    /**
     * Array slots stay null until the caller fills them.
     */
    @Override
    public CatchupConfiguration[] newArray(int size) {
        return new CatchupConfiguration[size];
    }
}
