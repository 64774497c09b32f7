/*
 * Parcelable creator for LiveConfiguration. createFromParcel leaves all reading to the Parcel
 * constructor, so the field order is defined there, and newArray only allocates the typed array
 * the platform asks for.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds LiveConfiguration through its Parcel constructor. newArray returns an array of nulls.
 */
final class LiveConfigurationCreator implements Parcelable.Creator<LiveConfiguration> {

    LiveConfigurationCreator() {
    }

    @Override
    public LiveConfiguration createFromParcel(Parcel in) {
        return new LiveConfiguration(in);
    }

    @Override
    public LiveConfiguration[] newArray(int size) {
        return new LiveConfiguration[size];
    }
}
