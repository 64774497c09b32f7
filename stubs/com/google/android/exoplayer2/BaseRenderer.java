// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;

import java.io.IOException;

/** Base of renderers: keeps the state and stream, and calls the on... hooks at each step. */
public abstract class BaseRenderer implements Renderer, RendererCapabilities {

    private final int trackType;
    @Nullable private RendererConfiguration configuration;
    private int index;
    private int state;
    @Nullable private SampleStream stream;
    private long streamOffsetUs;
    private long readingPositionUs;
    private boolean streamIsFinal;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
        this.readingPositionUs = C.TIME_END_OF_SOURCE;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public final RendererCapabilities getCapabilities() {
        return this;
    }

    @Override
    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream,
            long positionUs, boolean joining, long offsetUs) throws ExoPlaybackException {
        if (state != STATE_DISABLED) {
            throw new IllegalStateException();
        }
        this.configuration = configuration;
        state = STATE_ENABLED;
        onEnabled(joining);
        replaceStream(formats, stream, offsetUs);
        onPositionReset(positionUs, joining);
    }

    @Override
    public final void start() throws ExoPlaybackException {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException();
        }
        state = STATE_STARTED;
        onStarted();
    }

    @Override
    public final void replaceStream(Format[] formats, SampleStream stream, long offsetUs) throws ExoPlaybackException {
        if (streamIsFinal) {
            throw new IllegalStateException();
        }
        this.stream = stream;
        readingPositionUs = offsetUs;
        streamOffsetUs = offsetUs;
        onStreamChanged(formats, offsetUs);
    }

    @Override
    @Nullable
    public final SampleStream getStream() {
        return stream;
    }

    @Override
    public final boolean hasReadStreamToEnd() {
        return readingPositionUs == C.TIME_END_OF_SOURCE;
    }

    @Override
    public final void setCurrentStreamFinal() {
        streamIsFinal = true;
    }

    @Override
    public final void maybeThrowStreamError() throws IOException {
        if (stream != null) {
            stream.maybeThrowError();
        }
    }

    @Override
    public final void resetPosition(long positionUs) throws ExoPlaybackException {
        streamIsFinal = false;
        readingPositionUs = positionUs;
        onPositionReset(positionUs, false);
    }

    @Override
    public final void stop() throws ExoPlaybackException {
        if (state != STATE_STARTED) {
            throw new IllegalStateException();
        }
        state = STATE_ENABLED;
        onStopped();
    }

    @Override
    public final void disable() {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException();
        }
        state = STATE_DISABLED;
        stream = null;
        streamIsFinal = false;
        onDisabled();
    }

    @Override
    public final void reset() {
        if (state != STATE_DISABLED) {
            throw new IllegalStateException();
        }
        onReset();
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return ADAPTIVE_NOT_SUPPORTED;
    }

    @Override
    public void handleMessage(int what, @Nullable Object object) throws ExoPlaybackException {
        // Messages this renderer does not know are ignored.
    }

    /** Called when the renderer is enabled. */
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
    }

    /** Called when the stream changes; formats are those of the new stream. */
    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    }

    /** Called when the position is reset (enable, seek). */
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    }

    protected void onStarted() throws ExoPlaybackException {
    }

    protected void onStopped() throws ExoPlaybackException {
    }

    protected void onDisabled() {
    }

    protected void onReset() {
    }

    /** The renderer's index in the player. */
    protected final int getIndex() {
        return index;
    }

    /**
     * Reads from the stream into the holder or buffer, and returns the C.RESULT_ constant of what
     * was read. Sample times are moved by the stream offset.
     */
    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
        int result = stream.readData(formatHolder, buffer, formatRequired);
        if (result == C.RESULT_BUFFER_READ) {
            if (buffer.isEndOfStream()) {
                readingPositionUs = C.TIME_END_OF_SOURCE;
                return streamIsFinal ? C.RESULT_BUFFER_READ : C.RESULT_NOTHING_READ;
            }
            buffer.timeUs += streamOffsetUs;
            readingPositionUs = Math.max(readingPositionUs, buffer.timeUs);
        }
        // A format read is handed on just as the stream gave it. The real BaseRenderer also shifts
        // an absolute subsample offset in the format by the stream offset, so here renderers get
        // that offset in the stream's own time base.
        return result;
    }

    /** Skips stream samples up to the position; returns how many were skipped. */
    protected int skipSource(long positionUs) {
        return stream.skipData(positionUs - streamOffsetUs);
    }

    /** Whether the stream has data to read, or has been read to its end. */
    protected final boolean isSourceReady() {
        return hasReadStreamToEnd() ? streamIsFinal : stream.isReady();
    }
}
