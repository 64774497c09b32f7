/*
 * Answers ExoPlayer capability queries for the text track type: six sample MIME types are handled,
 * every other type is reported unsupported, and switching formats mid-stream is not supported.
 */
package com.branovex.sdk.subtitles;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;

/**
 * Reflects the capabilities of a subtitle renderer
 */
final class SubtitleRendererCapabilities implements RendererCapabilities {
    public int getTrackType() {
        return C.TRACK_TYPE_TEXT;
    }

    public int supportsFormat(Format format) throws ExoPlaybackException {
        // Exact, case-sensitive string matches; a null sampleMimeType matches none and is reported
        // unsupported.
        return "text/plain".equals(format.sampleMimeType) || "application/ttml+xml".equals(format.sampleMimeType) || "application/cea-608".equals(format.sampleMimeType) || "application/dvbsubs".equals(format.sampleMimeType) || "application/x-mp4-vtt".equals(format.sampleMimeType) || "text/vtt".equals(format.sampleMimeType) ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_TYPE;
    }

    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return ADAPTIVE_NOT_SUPPORTED;
    }
}
