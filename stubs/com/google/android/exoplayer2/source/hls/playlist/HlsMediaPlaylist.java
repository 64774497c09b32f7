// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls.playlist;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/** An HLS media playlist: the segments of one stream. */
public final class HlsMediaPlaylist extends HlsPlaylist {

    /** A media segment (EXTINF and its URL). */
    public static final class Segment {
        public final String url;
        public final long durationUs;
        /** Start of the segment relative to the playlist start. */
        public final long relativeStartTimeUs;
        /** Byte range start, or 0. */
        public final long byterangeOffset;
        /** Byte range length, or C.LENGTH_UNSET. */
        public final long byterangeLength;
        @Nullable
        public final String title;

        public Segment(String url, long durationUs, long relativeStartTimeUs, long byterangeOffset,
                long byterangeLength, @Nullable String title) {
            this.url = url;
            this.durationUs = durationUs;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.byterangeOffset = byterangeOffset;
            this.byterangeLength = byterangeLength;
            this.title = title;
        }
    }

    /** EXT-X-TARGETDURATION in microseconds. */
    public final long targetDurationUs;
    /** EXT-X-MEDIA-SEQUENCE. */
    public final long mediaSequence;
    /** Whether EXT-X-ENDLIST was found (the playlist will not change). */
    public final boolean hasEndTag;
    /** EXT-X-PROGRAM-DATE-TIME of the first segment in ms since the epoch, or C.TIME_UNSET. */
    public final long startTimeMs;
    public final List<Segment> segments;
    /** Sum of the segment durations. */
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, List<String> tags, long targetDurationUs, long mediaSequence,
            boolean hasEndTag, long startTimeMs, List<Segment> segments) {
        super(baseUri, tags);
        this.targetDurationUs = targetDurationUs;
        this.mediaSequence = mediaSequence;
        this.hasEndTag = hasEndTag;
        this.startTimeMs = startTimeMs;
        this.segments = Collections.unmodifiableList(segments);
        if (segments.isEmpty()) {
            durationUs = 0;
        } else {
            Segment last = segments.get(segments.size() - 1);
            durationUs = last.relativeStartTimeUs + last.durationUs;
        }
    }
}
