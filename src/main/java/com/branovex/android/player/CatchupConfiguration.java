/*
 * Holds an immutable set of catch-up settings that can travel between components as an Android
 * Parcelable: a type, two millisecond thresholds and a speed coefficient. Instances come only from
 * the builder or from a Parcel, because the field constructor is private. The Parcel constructor
 * and writeToParcel must read and write the same four values in the same order. equals, hashCode
 * and toString all cover those same four fields.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Catchup configuration
 */
public final class CatchupConfiguration implements Parcelable {

    /**
     * Built with no builder changes, so it holds type NONE, both thresholds 0 and a coefficient of
     * 0.0f.
     */
    public static CatchupConfiguration DEFAULT = new CatchupConfigurationBuilder()
            .build();

    /**
     * Android uses this creator to rebuild instances from a Parcel.
     */
    public static final Creator<CatchupConfiguration> CREATOR = new CatchupConfigurationCreator();

    /**
     * Defines catchup type
     */
    public enum CatchupType {
        /**
         * No catchup
         */
        NONE,

        /**
         * Catching up by speeding up
         */
        SPEED,

        /**
         * Catching up by seek operation
         */
        SEEK
    }

    /**
     * Catchup type
     */
    final public CatchupType type;

    /**
     * Lower time threshold in milliseconds.
     */
    final public long lowerTimeThresholdMs;

    /**
     * Upper time threshold in milliseconds.
     */
    final public long upperTimeThresholdMs;

    /**
     * Speed coefficient.
     */
    final public float speedCoefficient;

    /**
     * Creates catchup configuration with given parameters.
     *
     * @param type                 catchup type
     * @param lowerTimeThresholdMs lower threshold in milliseconds
     * @param upperTimeThresholdMs upper threshold in milliseconds
     * @param speedCoefficient     speed coefficient
     */
    private CatchupConfiguration(CatchupType type, long lowerTimeThresholdMs, long upperTimeThresholdMs, float speedCoefficient) {
        this.type = type;
        this.lowerTimeThresholdMs = lowerTimeThresholdMs;
        this.upperTimeThresholdMs = upperTimeThresholdMs;
        this.speedCoefficient = speedCoefficient;
    }

    protected CatchupConfiguration(Parcel in) {
        // The type travels as its ordinal, so reordering or inserting CatchupType constants
        // changes how stored or in-flight values decode; an int outside the range throws
        // ArrayIndexOutOfBoundsException.
        type = CatchupType.values()[in.readInt()];
        lowerTimeThresholdMs = in.readLong();
        upperTimeThresholdMs = in.readLong();
        speedCoefficient = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is type, lower, upper, coefficient, which matches the read order in the
        // Parcel constructor.
        dest.writeInt(type.ordinal());
        dest.writeLong(lowerTimeThresholdMs);
        dest.writeLong(upperTimeThresholdMs);
        dest.writeFloat(speedCoefficient);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CatchupConfiguration that = (CatchupConfiguration) o;

        return type == that.type
                && lowerTimeThresholdMs == that.lowerTimeThresholdMs
                && upperTimeThresholdMs == that.upperTimeThresholdMs
                && speedCoefficient == that.speedCoefficient;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Starts from 0 and folds in each field with the factor 31, in the same field order that
        // equals compares.
        result = 31 * result + Integer.valueOf(type.ordinal()).hashCode();
        result = 31 * result + Long.valueOf(lowerTimeThresholdMs).hashCode();
        result = 31 * result + Long.valueOf(upperTimeThresholdMs).hashCode();
        result = 31 * result + Float.valueOf(speedCoefficient).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CatchupConfiguration" +
                " type=" + type +
                ", lowerTimeThresholdMs=" + lowerTimeThresholdMs +
                ", upperTimeThresholdMs=" + upperTimeThresholdMs +
                ", speedCoefficient=" + speedCoefficient;
    }

    /**
     * Its fields start at type NONE and zero for the rest, and build passes them unchanged to the
     * private constructor.
     */
    public static class CatchupConfigurationBuilder {

        /**
         * Lower time threshold in milliseconds.
         */
        private long lowerTimeThresholdMs;

        /**
         * Upper time threshold in milliseconds.
         */
        private long upperTimeThresholdMs;

        /**
         * Speed coefficient.
         */
        private float speedCoefficient;

        /**
         * Catchup type
         */
        private CatchupType type = CatchupType.NONE;

        public CatchupConfiguration build() {
            return new CatchupConfiguration(type, lowerTimeThresholdMs, upperTimeThresholdMs, speedCoefficient);
        }
    }
}
