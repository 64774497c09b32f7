/*
 * Parcelable creator that hands each Parcel to the BufferConfiguration Parcel constructor, so that
 * constructor alone decides the field read order.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a BufferConfiguration from a Parcel. newArray returns an array of nulls.
 */
final class BufferConfigurationCreator implements Parcelable.Creator<BufferConfiguration> {
	@Override
	public BufferConfiguration createFromParcel(Parcel in) {
		return new BufferConfiguration(in);
	}

	@Override
	public BufferConfiguration[] newArray(int size) {
		return new BufferConfiguration[size];
	}
}
