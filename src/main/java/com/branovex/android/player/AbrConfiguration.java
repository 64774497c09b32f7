/*
 * Holds every tuning value for adaptive video selection in one immutable object that can be sent
 * as a Parcelable. Instances come only from AbrConfigurationBuilder, either with its defaults or
 * copied from an existing configuration through buildUpon, and are then changed by setters and
 * build(). A parcel carries no field names, so the parcel constructor and writeToParcel must list
 * the fields in the same order with the same types. Adding a field means adding it to the builder,
 * the copy constructor, both constructors here and writeToParcel.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.Format;

/**
 * Immutable adaptive bitrate settings read by {@link VideoTrackSelection}. The method picks the
 * algorithm: 1 bandwidth, 2 iterate, 3 flip, 4 C-ABR. Durations ending in Us are microseconds.
 */
public final class AbrConfiguration implements Parcelable {

    /**
     * The Parcelable contract requires a creator under this exact name; it delegates to the parcel
     * constructor.
     */
    public static final Parcelable.Creator<AbrConfiguration> CREATOR = new Parcelable.Creator<AbrConfiguration>() {
        @Override
        public AbrConfiguration createFromParcel(Parcel in) {
            return new AbrConfiguration(in);
        }

        @Override
        public AbrConfiguration[] newArray(int size) {
            return new AbrConfiguration[size];
        }
    };

    public final int method;
    /**
     * The format to play, or null for adaptive selection.
     */
    public final Format manualSelection;
    /**
     * Estimate in bits per second used until the bandwidth meter has measured.
     */
    public final long maxInitialBitrate;
    /**
     * Share of the measured bandwidth that the bandwidth algorithm may use.
     */
    public final float bandwidthFraction;
    public final float percentile;
    public final int percentileWeight;
    public final int bytesThreshold;
    public final int timeThresholdMs;
    public final long minSampledBytes;
    public final long minDurationForQualityIncreaseUs;
    public final long maxDurationForQualityDecreaseUs;
    public final long minDurationToRetainAfterDiscardUs;
    /**
     * Keeps the first pick until the configuration changes.
     */
    public final boolean keepInitialSelection;
    /**
     * Index of the first pick: -1 none, -1000 lowest, -2000 highest, 0 or more a format index.
     */
    public final int initialTrackSelection;
    public final long safeBufferSizeUs;
    public final float downloadTimeFactor;
    public final float degradationPenalty;
    public final float degradationRecovery;
    public final int minDegradationSamples;

    /**
     * Copies each builder value, so the builder stays usable for building further configurations.
     */
    private AbrConfiguration(AbrConfigurationBuilder b) {
        method = b.method;
        manualSelection = b.manualSelection;
        maxInitialBitrate = b.maxInitialBitrate;
        bandwidthFraction = b.bandwidthFraction;
        percentile = b.percentile;
        percentileWeight = b.percentileWeight;
        bytesThreshold = b.bytesThreshold;
        timeThresholdMs = b.timeThresholdMs;
        minSampledBytes = b.minSampledBytes;
        minDurationForQualityIncreaseUs = b.minDurationForQualityIncreaseUs;
        maxDurationForQualityDecreaseUs = b.maxDurationForQualityDecreaseUs;
        minDurationToRetainAfterDiscardUs = b.minDurationToRetainAfterDiscardUs;
        keepInitialSelection = b.keepInitialSelection;
        initialTrackSelection = b.initialTrackSelection;
        safeBufferSizeUs = b.safeBufferSizeUs;
        downloadTimeFactor = b.downloadTimeFactor;
        degradationPenalty = b.degradationPenalty;
        degradationRecovery = b.degradationRecovery;
        minDegradationSamples = b.minDegradationSamples;
    }

    /**
     * Reads in writeToParcel order. The manual format travels as a VideoQuality.
     */
    AbrConfiguration(Parcel in) {
        method = in.readInt();
        // readParcelable returns null when null was written, which restores a null manualSelection
        // and therefore adaptive selection.
        VideoQuality quality = in.readParcelable(VideoQuality.class.getClassLoader());
        // The Format after unparcelling is the one toFormat() produces, not the instance that was
        // written.
        manualSelection = quality == null ? null : quality.toFormat();
        maxInitialBitrate = in.readLong();
        bandwidthFraction = in.readFloat();
        percentile = in.readFloat();
        percentileWeight = in.readInt();
        bytesThreshold = in.readInt();
        timeThresholdMs = in.readInt();
        minSampledBytes = in.readLong();
        minDurationForQualityIncreaseUs = in.readLong();
        maxDurationForQualityDecreaseUs = in.readLong();
        minDurationToRetainAfterDiscardUs = in.readLong();
        // A boolean travels as one byte written as 1 or 0; any non-zero byte reads back as true.
        keepInitialSelection = in.readByte() != 0;
        initialTrackSelection = in.readInt();
        safeBufferSizeUs = in.readLong();
        downloadTimeFactor = in.readFloat();
        degradationPenalty = in.readFloat();
        degradationRecovery = in.readFloat();
        minDegradationSamples = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(method);
        // A null format writes a null parcelable, which the reading constructor turns back into
        // null.
        dest.writeParcelable(manualSelection == null ? null : new VideoQuality(manualSelection), flags);
        dest.writeLong(maxInitialBitrate);
        dest.writeFloat(bandwidthFraction);
        dest.writeFloat(percentile);
        dest.writeInt(percentileWeight);
        dest.writeInt(bytesThreshold);
        dest.writeInt(timeThresholdMs);
        dest.writeLong(minSampledBytes);
        dest.writeLong(minDurationForQualityIncreaseUs);
        dest.writeLong(maxDurationForQualityDecreaseUs);
        dest.writeLong(minDurationToRetainAfterDiscardUs);
        dest.writeByte((byte) (keepInitialSelection ? 1 : 0));
        dest.writeInt(initialTrackSelection);
        dest.writeLong(safeBufferSizeUs);
        dest.writeFloat(downloadTimeFactor);
        dest.writeFloat(degradationPenalty);
        dest.writeFloat(degradationRecovery);
        dest.writeInt(minDegradationSamples);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are needed.
        return 0;
    }

    /**
     * Returns a builder holding this configuration's values.
     */
    public AbrConfigurationBuilder buildUpon() {
        return new AbrConfigurationBuilder(this);
    }

    /**
     * Starts from the defaults, or from a copy of an existing configuration.
     */
    public static final class AbrConfigurationBuilder {
        /**
         * 1 selects the bandwidth algorithm unless changed.
         */
        private int method = 1;
        private Format manualSelection = null;
        /**
         * 500000 bits per second, that is 500 kbit/s, is the estimate used until a measurement
         * exists.
         */
        private long maxInitialBitrate = 500000;
        /**
         * With 0.75, a measured 4 Mbit/s lets the bandwidth algorithm use 3 Mbit/s.
         */
        private float bandwidthFraction = 0.75f;
        private float percentile = 0.5f;
        private int percentileWeight = 2000;
        /**
         * 1024 * 1024 * 3 = 3145728 bytes.
         */
        private int bytesThreshold = 1024 * 1024 * 3;
        /**
         * Milliseconds, so 1500 is 1.5 s.
         */
        private int timeThresholdMs = 1500;
        /**
         * 256 * 1024 = 262144 bytes.
         */
        private long minSampledBytes = 256 * 1024;
        /**
         * 10000000 µs is 10 s.
         */
        private long minDurationForQualityIncreaseUs = 10000000;
        /**
         * 25000000 µs is 25 s, the same as the retain-after-discard default on the next line.
         */
        private long maxDurationForQualityDecreaseUs = 25000000;
        private long minDurationToRetainAfterDiscardUs = 25000000;
        private boolean keepInitialSelection = false;
        /**
         * -1 means no forced first pick, so selection starts adaptively.
         */
        private int initialTrackSelection = -1;
        /**
         * 10000000 µs is 10 s of buffer.
         */
        private long safeBufferSizeUs = 10000000;
        private float downloadTimeFactor = 1.0f;
        private float degradationPenalty = 0.2f;
        private float degradationRecovery = 0.05f;
        private int minDegradationSamples = 3;

        public AbrConfigurationBuilder() {
        }

        /**
         * Copies every field, so changing a builder obtained from buildUpon never alters the
         * source configuration.
         */
        public AbrConfigurationBuilder(AbrConfiguration config) {
            method = config.method;
            manualSelection = config.manualSelection;
            maxInitialBitrate = config.maxInitialBitrate;
            bandwidthFraction = config.bandwidthFraction;
            percentile = config.percentile;
            percentileWeight = config.percentileWeight;
            bytesThreshold = config.bytesThreshold;
            timeThresholdMs = config.timeThresholdMs;
            minSampledBytes = config.minSampledBytes;
            minDurationForQualityIncreaseUs = config.minDurationForQualityIncreaseUs;
            maxDurationForQualityDecreaseUs = config.maxDurationForQualityDecreaseUs;
            minDurationToRetainAfterDiscardUs = config.minDurationToRetainAfterDiscardUs;
            keepInitialSelection = config.keepInitialSelection;
            initialTrackSelection = config.initialTrackSelection;
            safeBufferSizeUs = config.safeBufferSizeUs;
            downloadTimeFactor = config.downloadTimeFactor;
            degradationPenalty = config.degradationPenalty;
            degradationRecovery = config.degradationRecovery;
            minDegradationSamples = config.minDegradationSamples;
        }

        public AbrConfigurationBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        /**
         * Passing null returns to adaptive selection.
         */
        public AbrConfigurationBuilder setManualFormat(Format format) {
            this.manualSelection = format;
            return this;
        }

        /**
         * The value is in bits per second, the unit of maxInitialBitrate.
         */
        public AbrConfigurationBuilder setMaxInitialBitrate(long bitrate) {
            this.maxInitialBitrate = bitrate;
            return this;
        }

        /**
         * Sets the first pick (see {@link AbrConfiguration#initialTrackSelection}) and whether it
         * is kept.
         */
        public AbrConfigurationBuilder setInitialTrack(int index, boolean keep) {
            // Example: setInitialTrack(-2000, true) starts on the highest format and keeps it
            // until the configuration changes; setInitialTrack(2, false) starts on format index 2
            // and then adapts.
            this.initialTrackSelection = index;
            this.keepInitialSelection = keep;
            return this;
        }

        /**
         * Each call returns a new, independent configuration from the builder's current values.
         */
        public AbrConfiguration build() {
            return new AbrConfiguration(this);
        }
    }
}
