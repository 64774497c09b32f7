// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.Buffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * A {@link SubtitleDecoder} that decodes each queued sample at once, on the caller's thread, with
 * {@link #decode}. One input buffer is lent at a time.
 */
public abstract class SimpleSubtitleDecoder implements SubtitleDecoder {

    private final String name;
    private final SubtitleInputBuffer inputBuffer = new SubtitleInputBuffer();
    private final ArrayDeque<SubtitleOutputBuffer> outputBuffers = new ArrayDeque<>();
    private boolean inputBufferLent;
    private boolean reset = true;

    protected SimpleSubtitleDecoder(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public void setPositionUs(long positionUs) {
        // Every sample is decoded when queued.
    }

    @Override
    @Nullable
    public final synchronized SubtitleInputBuffer dequeueInputBuffer() throws SubtitleDecoderException {
        if (inputBufferLent) {
            return null;
        }
        inputBufferLent = true;
        inputBuffer.clear();
        return inputBuffer;
    }

    @Override
    public final synchronized void queueInputBuffer(SubtitleInputBuffer buffer) throws SubtitleDecoderException {
        inputBufferLent = false;
        OutputBuffer output = new OutputBuffer();
        if (buffer.isEndOfStream()) {
            output.addFlag(Buffer.BUFFER_FLAG_END_OF_STREAM);
        } else {
            ByteBuffer data = buffer.data;
            byte[] bytes = data == null ? new byte[0] : new byte[data.limit()];
            if (data != null) {
                data.position(0);
                data.get(bytes);
            }
            // A decode failure is thrown straight out of queueInputBuffer here; ExoPlayer decodes
            // on its own thread and rethrows the failure from a later queue or dequeue call.
            Subtitle subtitle = decode(bytes, bytes.length, reset);
            reset = false;
            output.setContent(buffer.timeUs, subtitle, buffer.subsampleOffsetUs);
            if (buffer.isDecodeOnly()) {
                output.addFlag(Buffer.BUFFER_FLAG_DECODE_ONLY);
            }
        }
        outputBuffers.add(output);
    }

    @Override
    @Nullable
    public final synchronized SubtitleOutputBuffer dequeueOutputBuffer() throws SubtitleDecoderException {
        return outputBuffers.poll();
    }

    @Override
    public final synchronized void flush() {
        outputBuffers.clear();
        inputBufferLent = false;
        reset = true;
    }

    @Override
    public synchronized void release() {
        flush();
    }

    /** Decodes one sample; {@code reset} is true for the first sample after a flush. */
    protected abstract Subtitle decode(byte[] data, int size, boolean reset) throws SubtitleDecoderException;

    private static final class OutputBuffer extends SubtitleOutputBuffer {
        @Override
        public void release() {
            clear();
        }
    }
}
