// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.DashSegmentIndex;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

/** How a DASH representation is cut into segments (SegmentBase, SegmentList, SegmentTemplate). */
public abstract class SegmentBase {

    @Nullable
    final RangedUri initialization;
    final long timescale;
    final long presentationTimeOffset;

    public SegmentBase(@Nullable RangedUri initialization, long timescale, long presentationTimeOffset) {
        this.initialization = initialization;
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
    }

    /** The initialization data of the representation, or null. */
    @Nullable
    public RangedUri getInitialization(Representation representation) {
        return initialization;
    }

    /** The presentation time offset in microseconds. */
    public long getPresentationTimeOffsetUs() {
        return Util.scaleLargeTimestamp(presentationTimeOffset, C.MICROS_PER_SECOND, timescale);
    }

    /** One segment for the whole representation, with an optional index (sidx) range. */
    public static class SingleSegmentBase extends SegmentBase {

        final long indexStart;
        final long indexLength;

        public SingleSegmentBase(@Nullable RangedUri initialization, long timescale, long presentationTimeOffset,
                long indexStart, long indexLength) {
            super(initialization, timescale, presentationTimeOffset);
            this.indexStart = indexStart;
            this.indexLength = indexLength;
        }

        public SingleSegmentBase() {
            this(null, 1, 0, 0, 0);
        }

        /** The byte range of the segment index, or null. */
        @Nullable
        public RangedUri getIndex() {
            return indexLength <= 0 ? null : new RangedUri(null, indexStart, indexLength);
        }
    }

    /** Several segments, listed in a timeline or of one fixed duration. */
    public abstract static class MultiSegmentBase extends SegmentBase {

        final long startNumber;
        /** Segment duration in timescale units (when there is no timeline). */
        final long duration;
        @Nullable
        final List<SegmentTimelineElement> segmentTimeline;

        public MultiSegmentBase(@Nullable RangedUri initialization, long timescale, long presentationTimeOffset,
                long startNumber, long duration, @Nullable List<SegmentTimelineElement> segmentTimeline) {
            super(initialization, timescale, presentationTimeOffset);
            this.startNumber = startNumber;
            this.duration = duration;
            this.segmentTimeline = segmentTimeline;
        }

        /** Number of the segment holding the given time. */
        public long getSegmentNum(long timeUs, long periodDurationUs) {
            long firstSegmentNum = getFirstSegmentNum();
            long segmentCount = getSegmentCount(periodDurationUs);
            if (segmentCount == 0) {
                return firstSegmentNum;
            }
            if (segmentTimeline == null) {
                long durationUs = (duration * C.MICROS_PER_SECOND) / timescale;
                long segmentNum = startNumber + timeUs / durationUs;
                return segmentNum < firstSegmentNum ? firstSegmentNum
                        : segmentCount == DashSegmentIndex.INDEX_UNBOUNDED ? segmentNum
                        : Math.min(segmentNum, firstSegmentNum + segmentCount - 1);
            }
            long lowIndex = firstSegmentNum;
            long highIndex = firstSegmentNum + segmentCount - 1;
            while (lowIndex <= highIndex) {
                long midIndex = lowIndex + (highIndex - lowIndex) / 2;
                long midTimeUs = getSegmentTimeUs(midIndex);
                if (midTimeUs < timeUs) {
                    lowIndex = midIndex + 1;
                } else if (midTimeUs > timeUs) {
                    highIndex = midIndex - 1;
                } else {
                    return midIndex;
                }
            }
            return lowIndex == firstSegmentNum ? lowIndex : highIndex;
        }

        /** Duration of a segment. */
        public final long getSegmentDurationUs(long sequenceNumber, long periodDurationUs) {
            if (segmentTimeline != null) {
                long d = segmentTimeline.get((int) (sequenceNumber - startNumber)).duration;
                return (d * C.MICROS_PER_SECOND) / timescale;
            }
            int segmentCount = getSegmentCount(periodDurationUs);
            return segmentCount != DashSegmentIndex.INDEX_UNBOUNDED
                    && sequenceNumber == (getFirstSegmentNum() + segmentCount - 1)
                    ? (periodDurationUs - getSegmentTimeUs(sequenceNumber))
                    : ((duration * C.MICROS_PER_SECOND) / timescale);
        }

        /** Start time of a segment. */
        public final long getSegmentTimeUs(long sequenceNumber) {
            long unscaledSegmentTime;
            if (segmentTimeline != null) {
                unscaledSegmentTime = segmentTimeline.get((int) (sequenceNumber - startNumber)).startTime
                        - presentationTimeOffset;
            } else {
                unscaledSegmentTime = (sequenceNumber - startNumber) * duration;
            }
            return Util.scaleLargeTimestamp(unscaledSegmentTime, C.MICROS_PER_SECOND, timescale);
        }

        /** URL and range of a segment. */
        public abstract RangedUri getSegmentUrl(Representation representation, long index);

        public long getFirstSegmentNum() {
            return startNumber;
        }

        /** Number of segments, or {@link DashSegmentIndex#INDEX_UNBOUNDED}. */
        public abstract int getSegmentCount(long periodDurationUs);

        public boolean isExplicit() {
            return segmentTimeline != null;
        }
    }

    /** Segments listed by URL. */
    public static class SegmentList extends MultiSegmentBase {

        final List<RangedUri> mediaSegments;

        public SegmentList(@Nullable RangedUri initialization, long timescale, long presentationTimeOffset,
                long startNumber, long duration, @Nullable List<SegmentTimelineElement> segmentTimeline,
                List<RangedUri> mediaSegments) {
            super(initialization, timescale, presentationTimeOffset, startNumber, duration, segmentTimeline);
            this.mediaSegments = mediaSegments;
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, long sequenceNumber) {
            return mediaSegments.get((int) (sequenceNumber - startNumber));
        }

        @Override
        public int getSegmentCount(long periodDurationUs) {
            return mediaSegments.size();
        }

        @Override
        public boolean isExplicit() {
            return true;
        }
    }

    /** Segments whose URLs come from a template. */
    public static class SegmentTemplate extends MultiSegmentBase {

        @Nullable
        final UrlTemplate initializationTemplate;
        @Nullable
        final UrlTemplate mediaTemplate;
        /** Number of the last segment, or C.INDEX_UNSET. */
        final long endNumber;
        /** Presentation time of the template's period start, or C.TIME_UNSET. */
        final long presentationTimeUs;

        public SegmentTemplate(@Nullable RangedUri initialization, long timescale, long presentationTimeOffset,
                long startNumber, long endNumber, long duration, long presentationTimeUs,
                @Nullable List<SegmentTimelineElement> segmentTimeline,
                @Nullable UrlTemplate initializationTemplate, @Nullable UrlTemplate mediaTemplate) {
            super(initialization, timescale, presentationTimeOffset, startNumber, duration, segmentTimeline);
            this.initializationTemplate = initializationTemplate;
            this.mediaTemplate = mediaTemplate;
            this.endNumber = endNumber;
            this.presentationTimeUs = presentationTimeUs;
        }

        @Override
        @Nullable
        public RangedUri getInitialization(Representation representation) {
            if (initializationTemplate != null) {
                String urlString = initializationTemplate.buildUri(representation.format.id, 0,
                        representation.format.bitrate, 0);
                return new RangedUri(urlString, 0, C.LENGTH_UNSET);
            }
            return super.getInitialization(representation);
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, long sequenceNumber) {
            long time;
            if (segmentTimeline != null) {
                time = segmentTimeline.get((int) (sequenceNumber - startNumber)).startTime;
            } else {
                time = (sequenceNumber - startNumber) * duration;
            }
            String uriString = mediaTemplate == null ? ""
                    : mediaTemplate.buildUri(representation.format.id, sequenceNumber,
                    representation.format.bitrate, time);
            return new RangedUri(uriString, 0, C.LENGTH_UNSET);
        }

        @Override
        public int getSegmentCount(long periodDurationUs) {
            if (segmentTimeline != null) {
                return segmentTimeline.size();
            } else if (endNumber != C.INDEX_UNSET) {
                return (int) (endNumber - startNumber + 1);
            } else if (periodDurationUs != C.TIME_UNSET && duration > 0) {
                long durationUs = (duration * C.MICROS_PER_SECOND) / timescale;
                return (int) Util.ceilDivide(periodDurationUs, durationUs);
            }
            return DashSegmentIndex.INDEX_UNBOUNDED;
        }
    }

    /** One S element of a SegmentTimeline: start time and duration in timescale units. */
    public static class SegmentTimelineElement {

        final long startTime;
        final long duration;

        public SegmentTimelineElement(long startTime, long duration) {
            this.startTime = startTime;
            this.duration = duration;
        }
    }
}
