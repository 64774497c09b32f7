// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Collections;
import java.util.List;

/**
 * Renders subtitles: feeds the samples to a decoder from the factory and tells the output the
 * cues of the current position whenever they change (on the given looper's thread, or at once
 * when there is none).
 */
public final class TextRenderer extends BaseRenderer {

    private final TextOutput output;
    @Nullable private final Handler outputHandler;
    private final SubtitleDecoderFactory decoderFactory;
    private final FormatHolder formatHolder = new FormatHolder();

    @Nullable private Format streamFormat;
    @Nullable private SubtitleDecoder decoder;
    @Nullable private SubtitleInputBuffer nextInputBuffer;
    @Nullable private SubtitleOutputBuffer subtitle;
    @Nullable private SubtitleOutputBuffer nextSubtitle;
    private int nextSubtitleEventIndex;
    private boolean inputStreamEnded;
    private boolean outputStreamEnded;

    public TextRenderer(TextOutput output, @Nullable Looper outputLooper, SubtitleDecoderFactory decoderFactory) {
        super(C.TRACK_TYPE_TEXT);
        this.output = output;
        this.outputHandler = outputLooper == null ? null : new Handler(outputLooper);
        this.decoderFactory = decoderFactory;
    }

    @Override
    public int supportsFormat(Format format) {
        if (decoderFactory.supportsFormat(format)) {
            return FORMAT_HANDLED;
        }
        return MimeTypes.isText(format.sampleMimeType) ? FORMAT_UNSUPPORTED_SUBTYPE : FORMAT_UNSUPPORTED_TYPE;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs) {
        streamFormat = formats[0];
        // The old decoder is released at once, along with any buffers it still held; ExoPlayer's
        // renderer instead sends it end of stream and waits for it to drain before creating the
        // new one.
        releaseDecoder();
        decoder = decoderFactory.createDecoder(streamFormat);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        clearOutput();
        inputStreamEnded = false;
        outputStreamEnded = false;
        releaseBuffers();
        if (decoder != null) {
            decoder.flush();
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (outputStreamEnded || decoder == null) {
            return;
        }
        try {
            if (nextSubtitle == null) {
                decoder.setPositionUs(positionUs);
                nextSubtitle = decoder.dequeueOutputBuffer();
            }
            if (getState() != STATE_STARTED) {
                return;
            }
            boolean textChanged = false;
            if (subtitle != null) {
                long nextEventTimeUs = getNextEventTime();
                while (nextEventTimeUs <= positionUs) {
                    nextSubtitleEventIndex++;
                    nextEventTimeUs = getNextEventTime();
                    textChanged = true;
                }
            }
            if (nextSubtitle != null) {
                if (nextSubtitle.isEndOfStream()) {
                    if (!textChanged && getNextEventTime() == Long.MAX_VALUE) {
                        outputStreamEnded = true;
                        releaseBuffers();
                    }
                } else if (nextSubtitle.timeUs <= positionUs) {
                    if (subtitle != null) {
                        subtitle.release();
                    }
                    subtitle = nextSubtitle;
                    nextSubtitle = null;
                    nextSubtitleEventIndex = subtitle.getNextEventTimeIndex(positionUs);
                    textChanged = true;
                }
            }
            if (textChanged && subtitle != null) {
                updateOutput(subtitle.getCues(positionUs));
            }
            while (!inputStreamEnded) {
                if (nextInputBuffer == null) {
                    nextInputBuffer = decoder.dequeueInputBuffer();
                    if (nextInputBuffer == null) {
                        return;
                    }
                }
                int result = readSource(formatHolder, nextInputBuffer, false);
                if (result == C.RESULT_BUFFER_READ) {
                    if (nextInputBuffer.isEndOfStream()) {
                        inputStreamEnded = true;
                    } else {
                        nextInputBuffer.subsampleOffsetUs = formatHolder.format == null
                                ? streamFormat.subsampleOffsetUs : formatHolder.format.subsampleOffsetUs;
                        nextInputBuffer.flip();
                    }
                    decoder.queueInputBuffer(nextInputBuffer);
                    nextInputBuffer = null;
                } else if (result == C.RESULT_NOTHING_READ) {
                    return;
                }
            }
        } catch (SubtitleDecoderException e) {
            throw ExoPlaybackException.createForRenderer(e, getIndex(), streamFormat, FORMAT_HANDLED);
        }
    }

    @Override
    protected void onDisabled() {
        streamFormat = null;
        clearOutput();
        releaseDecoder();
    }

    @Override
    public boolean isEnded() {
        return outputStreamEnded;
    }

    @Override
    public boolean isReady() {
        // Subtitles never hold playback back.
        return true;
    }

    private long getNextEventTime() {
        return subtitle == null || nextSubtitleEventIndex == C.INDEX_UNSET
                || nextSubtitleEventIndex >= subtitle.getEventTimeCount()
                ? Long.MAX_VALUE : subtitle.getEventTime(nextSubtitleEventIndex);
    }

    private void releaseBuffers() {
        nextInputBuffer = null;
        nextSubtitleEventIndex = C.INDEX_UNSET;
        if (subtitle != null) {
            subtitle.release();
            subtitle = null;
        }
        if (nextSubtitle != null) {
            nextSubtitle.release();
            nextSubtitle = null;
        }
    }

    private void releaseDecoder() {
        releaseBuffers();
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    private void clearOutput() {
        updateOutput(Collections.<Cue>emptyList());
    }

    private void updateOutput(final List<Cue> cues) {
        if (outputHandler != null) {
            outputHandler.post(new Runnable() {
                @Override
                public void run() {
                    output.onCues(cues);
                }
            });
        } else {
            output.onCues(cues);
        }
    }
}
