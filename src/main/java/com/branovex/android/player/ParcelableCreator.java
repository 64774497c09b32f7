package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ParcelableState from a Parcel. newArray returns an array of nulls.
 */
final class ParcelableCreator implements Parcelable.Creator<ParcelableState> {
	@Override
	public ParcelableState createFromParcel(Parcel in) {
		return new ParcelableState(in);
	}

	@Override
	public ParcelableState[] newArray(int size) {
		return new ParcelableState[size];
	}
}
