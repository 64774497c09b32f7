/*
 * Parcelable creator for PlaybackConfig: it rebuilds a config with the Parcel constructor and
 * allocates arrays of the requested size.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaybackConfigCreator implements Parcelable.Creator<PlaybackConfig> {
    @Override
    public PlaybackConfig createFromParcel(Parcel source) {
        return new PlaybackConfig(source);
    }

    @Override
    public PlaybackConfig[] newArray(int size) {
        return new PlaybackConfig[size];
    }
}
