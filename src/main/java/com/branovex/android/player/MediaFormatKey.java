/*
 * Immutable value of three ints (mode, count, level) that can be compared, hashed and sent through
 * a Parcel. Instances come either from the Builder, which defaults to mode 3, count 0 and level 1,
 * or from a Parcel via CREATOR. The parcel constructor reads the fields in the same order that
 * writeToParcel writes them.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

public final class MediaFormatKey implements Parcelable {
    private final int mode;
    private final int count;
    private final int level;

    private MediaFormatKey(int mode, int count, int level) {
        this.mode = mode;
        this.count = count;
        this.level = level;
    }

    /**
     * Reads mode, count and level in that order; changing the order here or in writeToParcel alone
     * would swap values across the parcel.
     */
    protected MediaFormatKey(Parcel in) {
        mode = in.readInt();
        count = in.readInt();
        level = in.readInt();
    }

    public int getMode() {
        return mode;
    }

    public int getCount() {
        return count;
    }

    public int getLevel() {
        return level;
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
        // Requires the exact class, so only MediaFormatKey objects with all three fields equal
        // compare as equal.
        if (o == null || MediaFormatKey.class != o.getClass()) {
            return false;
        }

        MediaFormatKey that = (MediaFormatKey) o;

        if (mode != that.mode) {
            return false;
        }
        if (count != that.count) {
            return false;
        }
        return level == that.level;
    }

    @Override
    public int hashCode() {
        // Uses a multiplier of 31; for example, mode 3, count 0 and level 1 gives (3*31+0)*31+1 =
        // 2884.
        int result = mode;
        result = 31 * result + count;
        result = 31 * result + level;
        return result;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mode);
        out.writeInt(count);
        out.writeInt(level);
    }

    public static final class Builder {
        private int mode = 3;
        private int count = 0;
        private int level = 1;

        public Builder setMode(int format) {
            this.mode = format;
            return this;
        }

        public MediaFormatKey build() {
            return new MediaFormatKey(mode, count, level);
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder() {
        }
    }

    /**
     * Instances are recreated from a Parcel by MediaFormatKeyCreator.
     */
    public static final Creator<MediaFormatKey> CREATOR = new MediaFormatKeyCreator();
}
