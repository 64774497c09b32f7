/*
 * Holds the playback buffering settings: a byte budget, segment size, start and rebuffer
 * thresholds, low and high media-time watermarks for loading, back buffer length and several
 * flags. Values can come from field defaults, the constructors, the Builder, copyFrom or a Parcel,
 * and each of these paths covers the same eleven fields. writeToParcel and the Parcel constructor
 * must keep identical field order and types, and equals, hashCode and toString also span all
 * eleven fields, so a new field has to be added to each of them.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

public class BufferConfiguration implements Parcelable {
    /**
     * Buffer size determines how much data is allocated.
     */
    public int bufferSizeBytes = 16777216;
    /**
     * Minimal duration of media that must be buffered for playback to start or resume following a user
     * action such as a seek.
     */
    public long minPlaybackStartMs = 2500;

    /**
     * Minimal duration of media that must be buffered for playback to resume after a player buffer has
     * been emptied.
     */
    public long minRebufferStartMs = 5000;
    /**
     * This is the value (in milliseconds) that if the currently remaining buffer is smaller the SDK will load the media.
     *
     * @see BufferConfiguration#highMediaTimeMs
     */
    public long lowMediaTimeMs = 15000;
    /**
     * This is the value (in milliseconds) that if the currently remaining buffer is bigger the SDK will stop loading the media.
     *
     * @see BufferConfiguration#lowMediaTimeMs
     */
    public long highMediaTimeMs = 60000;

    /**
     * Size of a single buffer segment in bytes.
     */
    public int bufferSegmentSize = 65536;


    /**
     * Not taken by any constructor argument; like the fields below, it keeps its initializer value
     * unless copyFrom, the Parcel constructor or the Builder assigns it.
     */
    public boolean prioritizeTimeOverSizeThresholds = true;
    public boolean drainWhileCharging = false;

    /**
     * Back buffer duration.
     */
    public long backBufferDuration = 0;

    public boolean audioFeedAlignedWithVideo = true;
    public boolean videoFeedAlignedWithAudio = true;


    /**
     * Passes the same values the field initializers use, so a no-argument instance equals one
     * built by a default Builder.
     */
    public BufferConfiguration() {
        this(16777216, 15000, 60000);
    }

    /**
     * Stores the three values as given with no range check, so nothing here keeps lowMediaTimeMs
     * below highMediaTimeMs or the size positive; the other eight fields keep their initializer
     * values.
     */
    public BufferConfiguration(int bufferSizeBytes, long lowMediaTimeMs, long highMediaTimeMs) {
        this.bufferSizeBytes = bufferSizeBytes;
        this.lowMediaTimeMs = lowMediaTimeMs;
        this.highMediaTimeMs = highMediaTimeMs;
    }

    /**
     * Synchronized on this instance so two copyFrom calls on it do not interleave their writes; a
     * null source leaves every field unchanged, and the source is read without taking its lock.
     */
    public synchronized void copyFrom(BufferConfiguration other) {
        if (other == null) {
            return;
        }
        this.bufferSizeBytes = other.bufferSizeBytes;
        this.lowMediaTimeMs = other.lowMediaTimeMs;
        this.highMediaTimeMs = other.highMediaTimeMs;
        this.bufferSegmentSize = other.bufferSegmentSize;
        this.minPlaybackStartMs = other.minPlaybackStartMs;
        this.minRebufferStartMs = other.minRebufferStartMs;
        this.prioritizeTimeOverSizeThresholds = other.prioritizeTimeOverSizeThresholds;
        this.drainWhileCharging = other.drainWhileCharging;
        this.backBufferDuration = other.backBufferDuration;
        this.audioFeedAlignedWithVideo = other.audioFeedAlignedWithVideo;
        this.videoFeedAlignedWithAudio = other.videoFeedAlignedWithAudio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bufferSizeBytes);
        dest.writeLong(this.lowMediaTimeMs);
        dest.writeLong(this.highMediaTimeMs);
        dest.writeInt(this.bufferSegmentSize);
        dest.writeLong(this.minPlaybackStartMs);
        dest.writeLong(this.minRebufferStartMs);
        dest.writeByte(this.prioritizeTimeOverSizeThresholds ? (byte) 1 : (byte) 0);
        dest.writeByte(this.drainWhileCharging ? (byte) 1 : (byte) 0);
        dest.writeLong(this.backBufferDuration);
        dest.writeByte(this.audioFeedAlignedWithVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.videoFeedAlignedWithAudio ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirror of writeToParcel; any nonzero byte reads back as true.
     */
    protected BufferConfiguration(Parcel in) {
        this.bufferSizeBytes = in.readInt();
        this.lowMediaTimeMs = in.readLong();
        this.highMediaTimeMs = in.readLong();
        this.bufferSegmentSize = in.readInt();
        this.minPlaybackStartMs = in.readLong();
        this.minRebufferStartMs = in.readLong();
        this.prioritizeTimeOverSizeThresholds = in.readByte() != 0;
        this.drainWhileCharging = in.readByte() != 0;
        this.backBufferDuration = in.readLong();
        this.audioFeedAlignedWithVideo = in.readByte() != 0;
        this.videoFeedAlignedWithAudio = in.readByte() != 0;
    }

    /**
     * The Parcelable mechanism finds this creator through the static field named CREATOR.
     */
    public static final Parcelable.Creator<BufferConfiguration> CREATOR = new BufferConfigurationCreator();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so a subclass instance never equals a plain BufferConfiguration
        // even with the same values.
        if (o == null || BufferConfiguration.class != o.getClass()) return false;

        BufferConfiguration that = (BufferConfiguration) o;

        if (bufferSizeBytes != that.bufferSizeBytes) return false;
        if (lowMediaTimeMs != that.lowMediaTimeMs) return false;
        if (highMediaTimeMs != that.highMediaTimeMs) return false;
        if (bufferSegmentSize != that.bufferSegmentSize) return false;
        if (minPlaybackStartMs != that.minPlaybackStartMs) return false;
        if (minRebufferStartMs != that.minRebufferStartMs) return false;
        if (prioritizeTimeOverSizeThresholds != that.prioritizeTimeOverSizeThresholds)
            return false;
        if (drainWhileCharging != that.drainWhileCharging) return false;
        if (backBufferDuration != that.backBufferDuration) return false;
        if (audioFeedAlignedWithVideo != that.audioFeedAlignedWithVideo) {
            return false;
        }

        return videoFeedAlignedWithAudio == that.videoFeedAlignedWithAudio;

    }

    @Override
    public int hashCode() {
        // Folds all eleven fields in equals order with multiplier 31, letting int overflow wrap.
        // With defaults, the first step gives 16777216 and the second 31 * 16777216 + 15000 =
        // 520108696, since a Long below 2^32 hashes to its own value; a true boolean adds 1231.
        int result = 0;
        result = 31 * result + Integer.valueOf(bufferSizeBytes).hashCode();
        result = 31 * result + Long.valueOf(lowMediaTimeMs).hashCode();
        result = 31 * result + Long.valueOf(highMediaTimeMs).hashCode();
        result = 31 * result + Integer.valueOf(bufferSegmentSize).hashCode();
        result = 31 * result + Long.valueOf(minPlaybackStartMs).hashCode();
        result = 31 * result + Long.valueOf(minRebufferStartMs).hashCode();
        result = 31 * result + Boolean.valueOf(prioritizeTimeOverSizeThresholds).hashCode();
        result = 31 * result + Boolean.valueOf(drainWhileCharging).hashCode();
        result = 31 * result + Long.valueOf(backBufferDuration).hashCode();
        result = 31 * result + Boolean.valueOf(audioFeedAlignedWithVideo).hashCode();
        result = 31 * result + Boolean.valueOf(videoFeedAlignedWithAudio).hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists every field after the class name on one line, without braces.
        return "BufferConfiguration " +
                "bufferSizeBytes=" + bufferSizeBytes +
                ", lowMediaTimeMs=" + lowMediaTimeMs +
                ", highMediaTimeMs=" + highMediaTimeMs +
                ", bufferSegmentSize=" + bufferSegmentSize +
                ", minPlaybackStartMs=" + minPlaybackStartMs +
                ", minRebufferStartMs=" + minRebufferStartMs +
                ", prioritizeTimeOverSizeThresholds=" + prioritizeTimeOverSizeThresholds +
                ", drainWhileCharging=" + drainWhileCharging +
                ", backBufferDuration=" + backBufferDuration +
                ", audioFeedAlignedWithVideo=" + audioFeedAlignedWithVideo +
                ", videoFeedAlignedWithAudio=" + videoFeedAlignedWithAudio
                ;
    }

    /**
     * Holds its own copy of each default, matching the outer class's initializers, so changing a
     * default means changing both places.
     */
    public static class Builder {
        private int bufferSizeBytes = 16777216;
        private long lowMediaTimeMs = 15000;
        private long highMediaTimeMs = 60000;
        private int bufferSegmentSize = 65536;
        private long minPlaybackStartMs = 2500;
        private long minRebufferStartMs = 5000;
        private boolean prioritizeTimeOverSizeThresholds = true;
        private boolean drainWhileCharging = false;
        private long backBufferDuration = 0;
        public boolean audioFeedAlignedWithVideo = true;
        public boolean videoFeedAlignedWithAudio = true;

        /**
         * Each call returns a new instance from the builder's current values: the three
         * constructor fields first, then the remaining eight assigned directly.
         */
        public BufferConfiguration build() {
            BufferConfiguration config = new BufferConfiguration(bufferSizeBytes, lowMediaTimeMs, highMediaTimeMs);
            config.minPlaybackStartMs = this.minPlaybackStartMs;
            config.minRebufferStartMs = this.minRebufferStartMs;
            config.bufferSegmentSize = this.bufferSegmentSize;
            config.prioritizeTimeOverSizeThresholds = this.prioritizeTimeOverSizeThresholds;
            config.drainWhileCharging = this.drainWhileCharging;
            config.backBufferDuration = this.backBufferDuration;
            config.audioFeedAlignedWithVideo = this.audioFeedAlignedWithVideo;
            config.videoFeedAlignedWithAudio = this.videoFeedAlignedWithAudio;
            return config;
        }
    }
}
