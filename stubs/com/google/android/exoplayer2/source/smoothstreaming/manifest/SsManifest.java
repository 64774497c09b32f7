// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.smoothstreaming.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A parsed SmoothStreaming manifest. */
public class SsManifest implements FilterableManifest<SsManifest> {

    /** Look-ahead count of a manifest that gives none. */
    public static final int UNSET_LOOKAHEAD = -1;

    /** The Protection element: DRM system and its header (as a pssh box). */
    public static class ProtectionElement {
        public final UUID uuid;
        public final byte[] data;

        public ProtectionElement(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    /** A StreamIndex element: one stream with its quality levels and chunks. */
    public static class StreamElement {

        private static final String URL_PLACEHOLDER_START_TIME_1 = "{start time}";
        private static final String URL_PLACEHOLDER_START_TIME_2 = "{start_time}";
        private static final String URL_PLACEHOLDER_BITRATE_1 = "{bitrate}";
        private static final String URL_PLACEHOLDER_BITRATE_2 = "{Bitrate}";

        /** One of the C.TRACK_TYPE_* values. */
        public final int type;
        @Nullable
        public final String subType;
        public final long timescale;
        @Nullable
        public final String name;
        public final int maxWidth;
        public final int maxHeight;
        public final int displayWidth;
        public final int displayHeight;
        @Nullable
        public final String language;
        /** The quality levels. */
        public final Format[] formats;
        public final int chunkCount;

        private final String baseUri;
        private final String chunkTemplate;
        private final List<Long> chunkStartTimes;
        private final long[] chunkStartTimesUs;
        private final long lastChunkDurationUs;

        public StreamElement(String baseUri, String chunkTemplate, int type, @Nullable String subType,
                long timescale, @Nullable String name, int maxWidth, int maxHeight, int displayWidth,
                int displayHeight, @Nullable String language, Format[] formats, List<Long> chunkStartTimes,
                long lastChunkDuration) {
            this(baseUri, chunkTemplate, type, subType, timescale, name, maxWidth, maxHeight, displayWidth,
                    displayHeight, language, formats, chunkStartTimes,
                    scale(chunkStartTimes, timescale),
                    Util.scaleLargeTimestamp(lastChunkDuration, C.MICROS_PER_SECOND, timescale));
        }

        private StreamElement(String baseUri, String chunkTemplate, int type, @Nullable String subType,
                long timescale, @Nullable String name, int maxWidth, int maxHeight, int displayWidth,
                int displayHeight, @Nullable String language, Format[] formats, List<Long> chunkStartTimes,
                long[] chunkStartTimesUs, long lastChunkDurationUs) {
            this.baseUri = baseUri;
            this.chunkTemplate = chunkTemplate;
            this.type = type;
            this.subType = subType;
            this.timescale = timescale;
            this.name = name;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.language = language;
            this.formats = formats;
            this.chunkStartTimes = chunkStartTimes;
            this.lastChunkDurationUs = lastChunkDurationUs;
            this.chunkStartTimesUs = chunkStartTimesUs;
            this.chunkCount = chunkStartTimes.size();
        }

        private static long[] scale(List<Long> times, long timescale) {
            long[] result = new long[times.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = Util.scaleLargeTimestamp(times.get(i), C.MICROS_PER_SECOND, timescale);
            }
            return result;
        }

        /** A copy with other formats. */
        public StreamElement copy(Format[] formats) {
            return new StreamElement(baseUri, chunkTemplate, type, subType, timescale, name, maxWidth, maxHeight,
                    displayWidth, displayHeight, language, formats, chunkStartTimes, chunkStartTimesUs,
                    lastChunkDurationUs);
        }

        /** Index of the chunk holding the given time. */
        public int getChunkIndex(long timeUs) {
            int index = Arrays.binarySearch(chunkStartTimesUs, timeUs);
            if (index < 0) {
                index = -index - 2;
            }
            return Math.max(0, index);
        }

        public long getStartTimeUs(int chunkIndex) {
            return chunkStartTimesUs[chunkIndex];
        }

        public long getChunkDurationUs(int chunkIndex) {
            return (chunkIndex == chunkCount - 1) ? lastChunkDurationUs
                    : chunkStartTimesUs[chunkIndex + 1] - chunkStartTimesUs[chunkIndex];
        }

        /** URL of one chunk of one quality level. */
        public Uri buildRequestUri(int track, int chunkIndex) {
            // This stub makes no state checks before building the URL, unlike ExoPlayer, which
            // checks with Assertions.checkState that chunkIndex is below the chunk count; here an
            // out-of-range chunkIndex fails in chunkStartTimes.get with an
            // IndexOutOfBoundsException instead of an IllegalStateException.
            String bitrateString = Integer.toString(formats[track].bitrate);
            String startTimeString = chunkStartTimes.get(chunkIndex).toString();
            String chunkUrl = chunkTemplate
                    .replace(URL_PLACEHOLDER_BITRATE_1, bitrateString)
                    .replace(URL_PLACEHOLDER_BITRATE_2, bitrateString)
                    .replace(URL_PLACEHOLDER_START_TIME_1, startTimeString)
                    .replace(URL_PLACEHOLDER_START_TIME_2, startTimeString);
            return UriUtil.resolveToUri(baseUri, chunkUrl);
        }
    }

    public final int majorVersion;
    public final int minorVersion;
    public final int lookAheadCount;
    public final boolean isLive;
    @Nullable
    public final ProtectionElement protectionElement;
    public final StreamElement[] streamElements;
    /** Duration, or C.TIME_UNSET (live). */
    public final long durationUs;
    /** DVR window length, or C.TIME_UNSET. */
    public final long dvrWindowLengthUs;

    /**
     * @param timescale units per second of {@code duration} and {@code dvrWindowLength}
     * @param duration the duration, or 0 when unknown
     * @param dvrWindowLength the DVR window length, or 0 when unbounded
     */
    public SsManifest(int majorVersion, int minorVersion, long timescale, long duration, long dvrWindowLength,
            int lookAheadCount, boolean isLive, @Nullable ProtectionElement protectionElement,
            StreamElement[] streamElements) {
        this(majorVersion, minorVersion,
                duration == 0 ? C.TIME_UNSET : Util.scaleLargeTimestamp(duration, C.MICROS_PER_SECOND, timescale),
                dvrWindowLength == 0 ? C.TIME_UNSET
                        : Util.scaleLargeTimestamp(dvrWindowLength, C.MICROS_PER_SECOND, timescale),
                lookAheadCount, isLive, protectionElement, streamElements);
    }

    private SsManifest(int majorVersion, int minorVersion, long durationUs, long dvrWindowLengthUs,
            int lookAheadCount, boolean isLive, @Nullable ProtectionElement protectionElement,
            StreamElement[] streamElements) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.durationUs = durationUs;
        this.dvrWindowLengthUs = dvrWindowLengthUs;
        this.lookAheadCount = lookAheadCount;
        this.isLive = isLive;
        this.protectionElement = protectionElement;
        this.streamElements = streamElements;
    }

    @Override
    public final SsManifest copy(List<StreamKey> streamKeys) {
        ArrayList<StreamKey> keys = new ArrayList<>(streamKeys);
        Collections.sort(keys);
        StreamElement currentStreamElement = null;
        List<StreamElement> copiedStreamElements = new ArrayList<>();
        List<Format> copiedFormats = new ArrayList<>();
        for (StreamKey key : keys) {
            StreamElement streamElement = streamElements[key.groupIndex];
            if (streamElement != currentStreamElement && currentStreamElement != null) {
                copiedStreamElements.add(currentStreamElement.copy(copiedFormats.toArray(new Format[0])));
                copiedFormats.clear();
            }
            currentStreamElement = streamElement;
            copiedFormats.add(streamElement.formats[key.trackIndex]);
        }
        if (currentStreamElement != null) {
            copiedStreamElements.add(currentStreamElement.copy(copiedFormats.toArray(new Format[0])));
        }
        StreamElement[] copiedArray = copiedStreamElements.toArray(new StreamElement[0]);
        return new SsManifest(majorVersion, minorVersion, durationUs, dvrWindowLengthUs, lookAheadCount, isLive,
                protectionElement, copiedArray);
    }
}
