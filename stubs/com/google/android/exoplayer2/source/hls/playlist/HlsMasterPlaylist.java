// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

import java.util.Collections;
import java.util.List;

/** An HLS master playlist: the variant streams and the alternative renditions. */
public final class HlsMasterPlaylist extends HlsPlaylist {

    /** A variant stream (EXT-X-STREAM-INF). */
    public static final class Variant {
        public final Uri url;
        public final Format format;
        @Nullable
        public final String videoGroupId;
        @Nullable
        public final String audioGroupId;
        @Nullable
        public final String subtitleGroupId;
        @Nullable
        public final String captionGroupId;

        public Variant(Uri url, Format format, @Nullable String videoGroupId, @Nullable String audioGroupId,
                @Nullable String subtitleGroupId, @Nullable String captionGroupId) {
            this.url = url;
            this.format = format;
            this.videoGroupId = videoGroupId;
            this.audioGroupId = audioGroupId;
            this.subtitleGroupId = subtitleGroupId;
            this.captionGroupId = captionGroupId;
        }
    }

    /** An alternative rendition (EXT-X-MEDIA). */
    public static final class Rendition {
        /** URL of the rendition's media playlist, or null when it is carried in the variants. */
        @Nullable
        public final Uri url;
        public final Format format;
        public final String groupId;
        public final String name;

        public Rendition(@Nullable Uri url, Format format, String groupId, String name) {
            this.url = url;
            this.format = format;
            this.groupId = groupId;
            this.name = name;
        }
    }

    public final List<Variant> variants;
    public final List<Rendition> videos;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;
    public final List<Rendition> closedCaptions;

    /**
     * ExoPlayer's constructor also takes the muxed audio and caption formats, which this stub has
     * no fields for.
     */
    public HlsMasterPlaylist(String baseUri, List<String> tags, List<Variant> variants, List<Rendition> videos,
            List<Rendition> audios, List<Rendition> subtitles, List<Rendition> closedCaptions) {
        super(baseUri, tags);
        this.variants = Collections.unmodifiableList(variants);
        this.videos = Collections.unmodifiableList(videos);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        this.closedCaptions = Collections.unmodifiableList(closedCaptions);
    }
}
