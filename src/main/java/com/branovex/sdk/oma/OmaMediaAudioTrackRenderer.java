/*
 * Audio side of the OMA renderers. The base class feeds the native codec; this class turns each
 * output format change into a new streaming AudioTrack, and processOutputBuffer drains decoded
 * buffers into that track. The track plays and pauses as the renderer starts, stops and resets
 * position, and disabling releases it. The volume is cached, so a track created later keeps the
 * last level. The state shared across calls is the track and the byte offset into the buffer being
 * written; both are cleared whenever the track is released.
 */
package com.branovex.sdk.oma;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.branovex.android.player.AudioEventForwarder;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.ByteBuffer;

/**
 * OMA audio renderer: the native codec wrapper decodes to 16-bit PCM, which is written to an
 * AudioTrack of the given stream type. A failed write is reported to eventListener2. Audio is
 * always decoded, so the output's passthrough capabilities are not used.
 */
class OmaMediaAudioTrackRenderer extends OmaMediaTrackRenderer {

    /**
     * The same listener as the base one, kept here so write failures can be posted; when it is
     * null, no failure is posted.
     */
    final AudioEventForwarder eventListener2;
    private final int streamType;

    private AudioTrack audioTrack;
    /**
     * Cached level applied to every newly created track; starts at full volume.
     */
    private float volume = 1f;
    /** Bytes of the current output buffer already written to the audio track. */
    private int bufferBytesWritten;

    OmaMediaAudioTrackRenderer(MediaCodecSelector mediaCodecSelector, OmaDrmSessionManager drmSessionManager,
                               boolean playClearSamplesWithoutKeys, Handler eventHandler,
                               AudioEventForwarder eventListener, AudioCapabilities audioCapabilities,
                               int streamType) {
        super(C.TRACK_TYPE_AUDIO, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys,
                eventHandler, eventListener);
        this.eventListener2 = eventListener;
        this.streamType = streamType;
    }

    /** The decoded data of an output buffer of the native codec. */
    protected native ByteBuffer codec_getOutputBuffer(int index);

    @Override
    public void handleMessage(int what, Object object) throws ExoPlaybackException {
        if (what == C.MSG_SET_VOLUME) {
            // The message object must be a Float; anything else fails the cast.
            volume = (Float) object;
            if (audioTrack != null) {
                audioTrack.setVolume(volume);
            }
        } else {
            super.handleMessage(what, object);
        }
    }

    /**
     * A new output format replaces the audio track with one for its sample rate and channel count.
     */
    @Override
    protected void onOutputFormatChanged(MediaFormat outputFormat) throws ExoPlaybackException {
        int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelConfig;
        // Channel counts other than 1, 6 and 8 use the stereo layout; a 4-channel output, for
        // example, is opened as stereo.
        switch (channelCount) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 6:
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 8:
                channelConfig = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                break;
            default:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
        }
        // The old track is released first, which also resets the partial-write offset.
        releaseAudioTrack();
        // Four times the minimum size; a 3528-byte minimum, for example, gives a 14112-byte track
        // buffer.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        // A track that failed to initialise is released before the error is thrown, so it is not
        // left holding resources.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            int state = audioTrack.getState();
            releaseAudioTrack();
            throw ExoPlaybackException.createForRenderer(
                    new AudioSink.InitializationException(state, sampleRate, channelConfig, bufferSize), getIndex(), null, 4);
        }
        audioTrack.setVolume(volume);
        // A format change during playback starts the new track at once; otherwise onStarted starts
        // it later.
        if (getState() == STATE_STARTED) {
            audioTrack.play();
        }
    }

    /**
     * Writes the buffer without blocking; a partly written buffer stays with the codec and is
     * offered again.
     */
    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                                          MediaCodec.BufferInfo bufferInfo, int bufferIndex,
                                          boolean shouldSkip) throws ExoPlaybackException {
        if (shouldSkip) {
            // A skipped buffer goes back to the codec without rendering and never reaches the
            // track.
            codec_releaseOutputBuffer(bufferIndex, false);
            decoderCounters.skippedOutputBufferCount++;
            return true;
        }
        // Until an output format has created a track, the buffer stays with the codec.
        if (audioTrack == null) {
            return false;
        }
        ByteBuffer data = codec_getOutputBuffer(bufferIndex);
        // The window is the unwritten tail: offset 0 and size 4096 with 1024 already written
        // leaves 3072 bytes to write.
        data.limit(bufferInfo.offset + bufferInfo.size);
        data.position(bufferInfo.offset + bufferBytesWritten);
        // Because the write does not block, a full track accepts fewer bytes, possibly none, and
        // the render loop does not stall.
        int result = audioTrack.write(data, data.remaining(), AudioTrack.WRITE_NON_BLOCKING);
        // A negative result is an AudioTrack error code; the listener is notified before playback
        // fails.
        if (result < 0) {
            AudioSink.WriteException e = new AudioSink.WriteException(result);
            if (eventHandler != null && eventListener2 != null) {
                eventHandler.post(new AudioSinkErrorNotifier(this, e));
            }
            throw ExoPlaybackException.createForRenderer(e, getIndex(), null, 4);
        }
        bufferBytesWritten += result;
        // Returning false keeps the buffer, and the next call resumes at bufferBytesWritten.
        if (bufferBytesWritten < bufferInfo.size) {
            return false;
        }
        // Cleared before release, so the next buffer starts at its own offset.
        bufferBytesWritten = 0;
        codec_releaseOutputBuffer(bufferIndex, false);
        decoderCounters.renderedOutputBufferCount++;
        return true;
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    protected void onStopped() {
        if (audioTrack != null) {
            // The track is paused, not flushed, so queued audio plays on when started again.
            audioTrack.pause();
        }
        super.onStopped();
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        super.onPositionReset(positionUs, joining);
        // Cleared so a buffer offered after the reset is written from its start.
        bufferBytesWritten = 0;
        if (audioTrack != null) {
            // Pause then flush drops audio queued before the reset; playback resumes only if the
            // renderer is started.
            audioTrack.pause();
            audioTrack.flush();
            if (getState() == STATE_STARTED) {
                audioTrack.play();
            }
        }
    }

    @Override
    protected void onDisabled() {
        // The finally block makes the base disable run even if releasing the track throws.
        try {
            releaseAudioTrack();
        } finally {
            super.onDisabled();
        }
    }

    private void releaseAudioTrack() {
        bufferBytesWritten = 0;
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    protected int getFormatSupport(MediaCodecSelector mediaCodecSelector, Format format)
            throws MediaCodecUtil.DecoderQueryException {
        // Non-audio formats are rejected before any decoder lookup.
        if (!MimeTypes.isAudio(format.sampleMimeType)) {
            return FORMAT_UNSUPPORTED_TYPE;
        }
        if (getDecoderInfos(mediaCodecSelector, format, false).isEmpty()) {
            return FORMAT_UNSUPPORTED_SUBTYPE;
        }
        // Non-seamless adaptation is always reported, whatever the decoder supports.
        return FORMAT_HANDLED | ADAPTIVE_NOT_SEAMLESS;
    }
}
