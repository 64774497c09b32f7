// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.SampleStream;

import java.io.IOException;

/**
 * Renders the media of one track type, reading samples from a stream. The player moves it through
 * disabled, enabled and started.
 */
public interface Renderer extends PlayerMessage.Target {

    /**
     * ExoPlayer's Renderer also declares getMediaClock, through which a renderer can drive the
     * playback position; this stub has no such method.
     */
    int STATE_DISABLED = 0;
    int STATE_ENABLED = 1;
    int STATE_STARTED = 2;

    /** One of the C.TRACK_TYPE_ constants. */
    int getTrackType();

    /** What this renderer can play. */
    RendererCapabilities getCapabilities();

    /** Sets the renderer's index in the player. */
    void setIndex(int index);

    int getState();

    /** Enables the renderer with a stream whose samples are offset by {@code offsetUs}. */
    void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream, long positionUs,
            boolean joining, long offsetUs) throws ExoPlaybackException;

    void start() throws ExoPlaybackException;

    /** Swaps the stream it reads from. */
    void replaceStream(Format[] formats, SampleStream stream, long offsetUs) throws ExoPlaybackException;

    @Nullable
    SampleStream getStream();

    /** Whether the end of the current stream was read. */
    boolean hasReadStreamToEnd();

    /** Marks the current stream as the last one. */
    void setCurrentStreamFinal();

    /** Throws the stream's load error, if any. */
    void maybeThrowStreamError() throws IOException;

    /** Tells the renderer of a position discontinuity (e.g. a seek). */
    void resetPosition(long positionUs) throws ExoPlaybackException;

    /** Renders up to the position; called repeatedly by the playback loop. */
    void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    boolean isReady();

    boolean isEnded();

    void stop() throws ExoPlaybackException;

    void disable();

    void reset();
}
