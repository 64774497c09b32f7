/*
 * Wraps one int so it can travel in a Parcel, with equality based on the value. Instances come
 * from the Builder, which defaults to 0, or from CREATOR when unparcelling.
 */
package com.branovex.android.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcable encapsulating a single Int value.
 */
public final class IntParcelable implements Parcelable {
    public final int value;

    /**
     * Reads the single int that writeToParcel writes, so the two must stay matched in order and
     * type.
     */
    protected IntParcelable(Parcel in) {
        this.value = in.readInt();
    }

    private IntParcelable(Builder builder) {
        this.value = builder.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IntParcelable that = (IntParcelable) o;

        return value == that.value;
    }

    @Override
    public int hashCode() {
        // The value itself is the hash, so equal values always hash alike.
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
    }

    public static final class Builder {
        private int value = 0;

        public Builder setValue(int value) {
            this.value = value;
            return this;
        }

        public IntParcelable build() {
            return new IntParcelable(this);
        }
    }

    public static final Parcelable.Creator<IntParcelable> CREATOR = new IntParcelableCreator();
}
