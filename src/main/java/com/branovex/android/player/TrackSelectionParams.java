/*
 * Immutable set of limits for choosing a track: size, bitrate, duration and frame rate ranges plus
 * a forced flag, which can be compared and sent through a Parcel. Values are set only through the
 * Builder, which either starts unlimited or copies an existing instance. The parcel constructor
 * and writeToParcel must keep the same field order. Setting a maximum width or height through the
 * Builder clears the forced flag.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

public final class TrackSelectionParams implements Parcelable {
    /**
     * width and height are the upper bounds that maxWidth and maxHeight set, paired with the
     * minWidth and minHeight lower bounds.
     */
    public final int width;
    public final int height;
    public final int minWidth;
    public final int minHeight;

    public final long minBitrate;
    public final long maxBitrate;

    public final long minDuration;
    public final long maxDuration;

    public final boolean forced;

    public final float minFrameRate;
    public final float maxFrameRate;

    /**
     * Reads fields in exactly the order writeToParcel writes them: four ints, four longs, the
     * forced flag as an int, then two floats.
     */
    protected TrackSelectionParams(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        minWidth = in.readInt();
        minHeight = in.readInt();
        minBitrate = in.readLong();
        maxBitrate = in.readLong();
        minDuration = in.readLong();
        maxDuration = in.readLong();
        // Any non-zero int reads as true; writeToParcel only ever writes 1 or 0.
        forced = in.readInt() != 0;
        minFrameRate = in.readFloat();
        maxFrameRate = in.readFloat();
    }

    public static final Creator<TrackSelectionParams> CREATOR = new TrackSelectionParamsCreator();

    private TrackSelectionParams(Builder builder) {
        width = builder.width;
        height = builder.height;

        minWidth = builder.minWidth;
        minHeight = builder.minHeight;

        minBitrate = builder.minBitrate;
        maxBitrate = builder.maxBitrate;

        minDuration = builder.minDuration;
        maxDuration = builder.maxDuration;

        forced = builder.forced;

        minFrameRate = builder.minFrameRate;
        maxFrameRate = builder.maxFrameRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares every field, frame rates included, by exact value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || TrackSelectionParams.class != o.getClass()) {
            return false;
        }

        TrackSelectionParams that = (TrackSelectionParams) o;

        if (width != that.width) {
            return false;
        }
        if (height != that.height) {
            return false;
        }
        if (minWidth != that.minWidth) {
            return false;
        }
        if (minHeight != that.minHeight) {
            return false;
        }
        if (minBitrate != that.minBitrate) {
            return false;
        }
        if (maxBitrate != that.maxBitrate) {
            return false;
        }
        if (minDuration != that.minDuration) {
            return false;
        }
        if (maxDuration != that.maxDuration) {
            return false;
        }
        if (forced != that.forced) {
            return false;
        }
        if (minFrameRate != that.minFrameRate) {
            return false;
        }
        return maxFrameRate == that.maxFrameRate;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(minWidth);
        out.writeInt(minHeight);
        out.writeLong(minBitrate);
        out.writeLong(maxBitrate);
        out.writeLong(minDuration);
        out.writeLong(maxDuration);
        // The flag travels as the int 1 or 0.
        out.writeInt(forced ? 1 : 0);
        out.writeFloat(minFrameRate);
        out.writeFloat(maxFrameRate);
    }

    /**
     * Only width, height and forced have setters; the other fields keep the Builder() defaults or
     * the values copied from an existing instance.
     */
    public static final class Builder {
        private int width;
        private int height;

        private int minWidth;
        private int minHeight;

        private long minBitrate;
        private long maxBitrate;

        private long minDuration;
        private long maxDuration;

        private boolean forced;
        private float minFrameRate;
        private float maxFrameRate;

        /**
         * Nothing is limited: minimums start at 0 and maximums, width and height included, at
         * their type's maximum. forced starts as true.
         */
        public Builder() {
            width = Integer.MAX_VALUE;
            height = Integer.MAX_VALUE;

            minWidth = 0;
            minHeight = 0;

            minBitrate = 0;
            maxBitrate = Long.MAX_VALUE;

            minDuration = 0;
            maxDuration = Long.MAX_VALUE;

            forced = true;
            minFrameRate = 0;
            maxFrameRate = Float.MAX_VALUE;
        }

        /**
         * Copies every field, so build() on an untouched copy gives an instance equal to params.
         */
        public Builder(TrackSelectionParams params) {
            width = params.width;
            height = params.height;

            minWidth = params.minWidth;
            minHeight = params.minHeight;

            minBitrate = params.minBitrate;
            maxBitrate = params.maxBitrate;

            minDuration = params.minDuration;
            maxDuration = params.maxDuration;

            forced = params.forced;
            minFrameRate = params.minFrameRate;
            maxFrameRate = params.maxFrameRate;
        }

        /**
         * Setting a maximum height also sets forced to false, so call order matters:
         * maxHeight(720).setForced(true) ends forced, while setForced(true).maxHeight(720) does
         * not.
         */
        public Builder maxHeight(int height) {
            this.height = height;
            setForced(false);
            return this;
        }

        /**
         * As with maxHeight, storing a width bound clears forced.
         */
        public Builder maxWidth(int width) {
            this.width = width;
            setForced(false);
            return this;
        }

        public Builder setForced(boolean forced) {
            this.forced = forced;
            return this;
        }

        /**
         * The builder is not reset, so it can be changed and built again without affecting earlier
         * instances, whose fields are final.
         */
        public TrackSelectionParams build() {
            return new TrackSelectionParams(this);
        }
    }
}
