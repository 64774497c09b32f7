/*
 * Holds tunable settings for live playback as public mutable fields: UTC timing, live edge
 * latency, HLS playlist behaviour, catch-up, manifest updates and time synchronisation. Instances
 * are built with defaults or a full argument list, compared by value over all ten fields, and
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the fields in the same order. Adding a field therefore means updating both constructors,
 * copyFrom, equals, hashCode, toString and both Parcel methods together.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

/**
 * Used to configure properties of live streams.
 *
 * <p>The synchronized {@link #copyFrom(LiveConfiguration) copyFrom} can be used
 * to copy values from one instance to another.
 */
public class LiveConfiguration implements Parcelable {

    /**
     * Shared default values, used both by the field initializers and by the no-argument
     * constructor.
     */
    private static final MediaItemKey defaultCustomUtcTimingElement = null;
    private static final CatchupConfiguration defaultCatchupConfiguration = CatchupConfiguration.DEFAULT;

    /**
     * Custom UTC timing element. Null by default.
     */
    public MediaItemKey customUtcTimingElement = defaultCustomUtcTimingElement;
    /**
     * The desired live edge latency in milliseconds. Default is -1.
     */
    public int liveEdgeLatencyMs = -1;
    /**
     * The index of the segment to start with when playing HLS streams. Default is 2.
     */
    public int hlsLiveTailSegmentIndex = 2;
    /**
     * Coefficient applied to the target duration to derive the HLS playlist update interval. Default is 0.5.
     */
    public float hlsPlaylistUpdateTargetDurationCoefficient = 0.5f;
    /**
     * Whether the HLS playlist update interval is forced. Disabled by default.
     */
    public boolean hlsForcePlaylistUpdateTargetDuration = false;
    /**
     * Catch-up settings, starting as CatchupConfiguration.DEFAULT; equals compares them with
     * Util.areEqual, which treats two nulls as equal.
     */
    public CatchupConfiguration catchupConfiguration = defaultCatchupConfiguration;

    /**
     * The minimum manifest update period in milliseconds.
     * This value is disabled by default (i.e. set to -9223372036854775807)
     */
    public long minManifestUpdatePeriodMs = C.TIME_UNSET;

    /**
     * Whether playback start is aligned with the start of a segment. Enabled by default.
     */
    public boolean snapToSegmentStart = true;

    /**
     * Overwrite for the availability start time offset in milliseconds. Unset by default.
     */
    public long availabilityStartTimeOffsetOverwriteMs = C.TIME_UNSET;

    /**
     * Default is 0. Safety margin in milliseconds for time synchronisation.
     */
    public long timesyncSafetyMs = 0;

    /**
     * Assigns each argument exactly as given, with no range checks, replacing the field
     * initializer values.
     */
    public LiveConfiguration(MediaItemKey customUtcTimingElement, int liveEdgeLatencyMs, int hlsLiveTailSegmentIndex,
                      float hlsPlaylistUpdateTargetDurationCoefficient, boolean hlsForcePlaylistUpdateTargetDuration,
                      CatchupConfiguration catchupConfiguration, long minManifestUpdatePeriodMs,
                      boolean snapToSegmentStart, long availabilityStartTimeOffsetOverwriteMs, long timesyncSafetyMs) {
        this.customUtcTimingElement = customUtcTimingElement;
        this.liveEdgeLatencyMs = liveEdgeLatencyMs;
        this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
        this.hlsPlaylistUpdateTargetDurationCoefficient = hlsPlaylistUpdateTargetDurationCoefficient;
        this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
        this.catchupConfiguration = catchupConfiguration;
        this.minManifestUpdatePeriodMs = minManifestUpdatePeriodMs;
        this.snapToSegmentStart = snapToSegmentStart;
        this.availabilityStartTimeOffsetOverwriteMs = availabilityStartTimeOffsetOverwriteMs;
        this.timesyncSafetyMs = timesyncSafetyMs;
    }

    /**
     * Passes the same defaults as the field initializers, so a new LiveConfiguration() equals an
     * instance whose fields were never changed.
     */
    public LiveConfiguration() {
        this(
                defaultCustomUtcTimingElement,
                -1,
                2,
                0.5f,
                false,
                defaultCatchupConfiguration,
                C.TIME_UNSET,
                true,
                C.TIME_UNSET,
                0
        );
    }

    /**
     * Copies all ten fields while holding this object's lock; a null argument leaves this instance
     * unchanged. Object-typed fields are assigned by reference, so both instances then share the
     * same timing element and catch-up configuration.
     */
    public synchronized void copyFrom(LiveConfiguration other) {
        if (other != null) {
            this.customUtcTimingElement = other.customUtcTimingElement;
            this.liveEdgeLatencyMs = other.liveEdgeLatencyMs;
            this.hlsLiveTailSegmentIndex = other.hlsLiveTailSegmentIndex;
            this.hlsPlaylistUpdateTargetDurationCoefficient = other.hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = other.hlsForcePlaylistUpdateTargetDuration;
            this.catchupConfiguration = other.catchupConfiguration;
            this.minManifestUpdatePeriodMs = other.minManifestUpdatePeriodMs;
            this.snapToSegmentStart = other.snapToSegmentStart;
            this.availabilityStartTimeOffsetOverwriteMs = other.availabilityStartTimeOffsetOverwriteMs;
            this.timesyncSafetyMs = other.timesyncSafetyMs;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LiveConfiguration other = (LiveConfiguration) obj;
        // Negates a chain of mismatch checks: any differing field makes the inner expression true
        // and the result false. The float coefficient is compared with !=, so 0.5f matches only
        // 0.5f exactly, and object fields go through Util.areEqual so that null equals null.
        return !(
                !Util.areEqual(this.customUtcTimingElement, other.customUtcTimingElement)
                        || this.liveEdgeLatencyMs != other.liveEdgeLatencyMs
                        || this.hlsLiveTailSegmentIndex != other.hlsLiveTailSegmentIndex
                        || this.hlsPlaylistUpdateTargetDurationCoefficient != other.hlsPlaylistUpdateTargetDurationCoefficient
                        || this.hlsForcePlaylistUpdateTargetDuration != other.hlsForcePlaylistUpdateTargetDuration
                        || !Util.areEqual(this.catchupConfiguration, other.catchupConfiguration)
                        || this.minManifestUpdatePeriodMs != other.minManifestUpdatePeriodMs
                        || this.snapToSegmentStart != other.snapToSegmentStart
                        || this.availabilityStartTimeOffsetOverwriteMs != other.availabilityStartTimeOffsetOverwriteMs
                        || this.timesyncSafetyMs != other.timesyncSafetyMs);
    }

    @Override
    public int hashCode() {
        // Folds each field into the hash with multiplier 31, in declaration order. With defaults,
        // the null timing element gives 0, liveEdgeLatencyMs then gives 31*0 + (-1) = -1,
        // hlsLiveTailSegmentIndex then gives 31*(-1) + 2 = -29, and so on through the remaining
        // fields.
        int result = 0;
        result = 31 * result + (customUtcTimingElement != null ? customUtcTimingElement.hashCode() : 0);
        result = 31 * result + Integer.valueOf(liveEdgeLatencyMs).hashCode();
        result = 31 * result + Integer.valueOf(hlsLiveTailSegmentIndex).hashCode();
        result = 31 * result + Float.valueOf(hlsPlaylistUpdateTargetDurationCoefficient).hashCode();
        result = 31 * result + Boolean.valueOf(hlsForcePlaylistUpdateTargetDuration).hashCode();
        result = 31 * result + (catchupConfiguration != null ? catchupConfiguration.hashCode() : 0);
        result = 31 * result + Long.valueOf(minManifestUpdatePeriodMs).hashCode();
        result = 31 * result + Boolean.valueOf(snapToSegmentStart).hashCode();
        result = 31 * result + Long.valueOf(availabilityStartTimeOffsetOverwriteMs).hashCode();
        result = 31 * result + Long.valueOf(timesyncSafetyMs).hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists the catch-up configuration last, unlike the field order used by the other methods.
        return "LiveConfiguration"
                + " customUtcTimingElement=" + customUtcTimingElement
                + ", liveEdgeLatencyMs=" + liveEdgeLatencyMs
                + ", hlsLiveTailSegmentIndex=" + hlsLiveTailSegmentIndex
                + ", hlsPlaylistUpdateTargetDurationCoefficient=" + hlsPlaylistUpdateTargetDurationCoefficient
                + ", hlsForcePlaylistUpdateTargetDuration=" + hlsForcePlaylistUpdateTargetDuration
                + ", minManifestUpdatePeriodMs=" + minManifestUpdatePeriodMs
                + ", snapToSegmentStart=" + snapToSegmentStart
                + ", availabilityStartTimeOffsetOverwriteMs=" + availabilityStartTimeOffsetOverwriteMs
                + ", timesyncSafetyMs=" + timesyncSafetyMs
                + ", catchup configuration=" + catchupConfiguration.toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor. Booleans
        // travel as int 1 or 0 because they are written with writeInt.
        dest.writeParcelable(this.customUtcTimingElement, flags);
        dest.writeInt(this.liveEdgeLatencyMs);
        dest.writeInt(this.hlsLiveTailSegmentIndex);
        dest.writeFloat(this.hlsPlaylistUpdateTargetDurationCoefficient);
        dest.writeInt(this.hlsForcePlaylistUpdateTargetDuration ? 1 : 0);
        dest.writeParcelable(this.catchupConfiguration, flags);
        dest.writeLong(this.minManifestUpdatePeriodMs);
        dest.writeInt(this.snapToSegmentStart ? 1 : 0);
        dest.writeLong(this.availabilityStartTimeOffsetOverwriteMs);
        dest.writeLong(this.timesyncSafetyMs);
    }

    protected LiveConfiguration(Parcel in) {
        // Reads the fields back in exactly the order writeToParcel wrote them, and any non-zero
        // int becomes true. Each parcelable is loaded with its own class's class loader.
        this.customUtcTimingElement = in.readParcelable(MediaItemKey.class.getClassLoader());
        this.liveEdgeLatencyMs = in.readInt();
        this.hlsLiveTailSegmentIndex = in.readInt();
        this.hlsPlaylistUpdateTargetDurationCoefficient = in.readFloat();
        this.hlsForcePlaylistUpdateTargetDuration = in.readInt() != 0;
        this.catchupConfiguration = in.readParcelable(CatchupConfiguration.class.getClassLoader());
        this.minManifestUpdatePeriodMs = in.readLong();
        this.snapToSegmentStart = in.readInt() != 0;
        this.availabilityStartTimeOffsetOverwriteMs = in.readLong();
        this.timesyncSafetyMs = in.readLong();
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor and
     * to allocate typed arrays.
     */
    public static final Creator<LiveConfiguration> CREATOR = new Creator<LiveConfiguration>() {
        @Override
        public LiveConfiguration createFromParcel(Parcel source) {
            return new LiveConfiguration(source);
        }

        @Override
        public LiveConfiguration[] newArray(int size) {
            return new LiveConfiguration[size];
        }
    };
}
