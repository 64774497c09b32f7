// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** A parsed DASH media presentation description (MPD). */
public class DashManifest implements FilterableManifest<DashManifest> {

    /** availabilityStartTime in ms since the epoch, or C.TIME_UNSET. */
    public final long availabilityStartTimeMs;
    /** mediaPresentationDuration, or C.TIME_UNSET. */
    public final long durationMs;
    public final long minBufferTimeMs;
    /** Whether the MPD is dynamic (live). */
    public final boolean dynamic;
    /** minimumUpdatePeriod, or C.TIME_UNSET. */
    public final long minUpdatePeriodMs;
    /** timeShiftBufferDepth, or C.TIME_UNSET. */
    public final long timeShiftBufferDepthMs;
    /** suggestedPresentationDelay, or C.TIME_UNSET. */
    public final long suggestedPresentationDelayMs;
    /** publishTime, or C.TIME_UNSET. */
    public final long publishTimeMs;
    @Nullable
    public final UtcTimingElement utcTiming;
    /** Where to reload the manifest from, or null. */
    @Nullable
    public final Uri location;
    /**
     * Set when a live presentation has been joined into a finished one; such a manifest is not
     * treated as live.
     */
    public boolean joined;

    private final List<Period> periods;

    public DashManifest(long availabilityStartTimeMs, long durationMs, long minBufferTimeMs, boolean dynamic,
            long minUpdatePeriodMs, long timeShiftBufferDepthMs, long suggestedPresentationDelayMs,
            long publishTimeMs, @Nullable UtcTimingElement utcTiming, @Nullable Uri location, List<Period> periods) {
        this.availabilityStartTimeMs = availabilityStartTimeMs;
        this.durationMs = durationMs;
        this.minBufferTimeMs = minBufferTimeMs;
        this.dynamic = dynamic;
        this.minUpdatePeriodMs = minUpdatePeriodMs;
        this.timeShiftBufferDepthMs = timeShiftBufferDepthMs;
        this.suggestedPresentationDelayMs = suggestedPresentationDelayMs;
        this.publishTimeMs = publishTimeMs;
        this.utcTiming = utcTiming;
        this.location = location;
        this.periods = periods == null ? Collections.emptyList() : periods;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }

    /** Duration of a period in ms, or C.TIME_UNSET for an open last period. */
    public final long getPeriodDurationMs(int index) {
        return index == periods.size() - 1
                ? (durationMs == C.TIME_UNSET ? C.TIME_UNSET : (durationMs - periods.get(index).startMs))
                : (periods.get(index + 1).startMs - periods.get(index).startMs);
    }

    /** Duration of a period in µs, or C.TIME_UNSET. */
    public final long getPeriodDurationUs(int index) {
        return C.msToUs(getPeriodDurationMs(index));
    }

    @Override
    public final DashManifest copy(List<StreamKey> streamKeys) {
        LinkedList<StreamKey> keys = new LinkedList<>(streamKeys);
        Collections.sort(keys);
        keys.add(new StreamKey(-1, -1, -1)); // Stops the loops below.

        ArrayList<Period> copyPeriods = new ArrayList<>();
        long shiftMs = 0;
        for (int periodIndex = 0; periodIndex < getPeriodCount(); periodIndex++) {
            if (keys.peek().periodIndex != periodIndex) {
                // No key in this period: the period is dropped and later periods move up.
                long periodDurationMs = getPeriodDurationMs(periodIndex);
                if (periodDurationMs != C.TIME_UNSET) {
                    shiftMs += periodDurationMs;
                }
            } else {
                Period period = getPeriod(periodIndex);
                ArrayList<AdaptationSet> copyAdaptationSets = copyAdaptationSets(period.adaptationSets, keys);
                copyPeriods.add(new Period(period.id, period.startMs - shiftMs, copyAdaptationSets));
            }
        }
        long newDuration = durationMs != C.TIME_UNSET ? durationMs - shiftMs : C.TIME_UNSET;
        DashManifest copy = new DashManifest(availabilityStartTimeMs, newDuration, minBufferTimeMs, dynamic,
                minUpdatePeriodMs, timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, utcTiming,
                location, copyPeriods);
        // ExoPlayer's DashManifest has no joined flag; this stub copies it into the filtered
        // manifest so that a joined manifest is still treated as finished after copy(), while
        // every other field is passed through the constructor as in the library.
        copy.joined = joined;
        return copy;
    }

    private static ArrayList<AdaptationSet> copyAdaptationSets(List<AdaptationSet> adaptationSets,
            LinkedList<StreamKey> keys) {
        StreamKey key = keys.poll();
        int periodIndex = key.periodIndex;
        ArrayList<AdaptationSet> copy = new ArrayList<>();
        do {
            int adaptationSetIndex = key.groupIndex;
            AdaptationSet adaptationSet = adaptationSets.get(adaptationSetIndex);
            List<Representation> representations = adaptationSet.representations;
            ArrayList<Representation> copyRepresentations = new ArrayList<>();
            do {
                copyRepresentations.add(representations.get(key.trackIndex));
                key = keys.poll();
            } while (key.periodIndex == periodIndex && key.groupIndex == adaptationSetIndex);
            copy.add(new AdaptationSet(adaptationSet.id, adaptationSet.type, copyRepresentations,
                    adaptationSet.accessibilityDescriptors, adaptationSet.essentialProperties,
                    adaptationSet.supplementalProperties, adaptationSet.roleDescriptors,
                    adaptationSet.viewpointDescriptors, adaptationSet.ratingDescriptors,
                    adaptationSet.inbandEventStreams));
        } while (key.periodIndex == periodIndex);
        // The key that ended the loop belongs to the next period (or is the end marker).
        keys.addFirst(key);
        return copy;
    }
}
