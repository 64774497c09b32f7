// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

/**
 * Audio renderer on MediaCodec. As a stand-in it decodes and plays nothing (see
 * {@link MediaCodecRenderer}); it keeps the volume it is sent and reports enable/disable and
 * format changes to its listener.
 */
public class MediaCodecAudioRenderer extends MediaCodecRenderer {

    @Nullable private final Handler eventHandler;
    @Nullable private final AudioRendererEventListener eventListener;
    @Nullable private final AudioCapabilities audioCapabilities;
    private float volume = 1f;

    public MediaCodecAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector,
            @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys,
            @Nullable Handler eventHandler, @Nullable AudioRendererEventListener eventListener,
            @Nullable AudioCapabilities audioCapabilities) {
        super(C.TRACK_TYPE_AUDIO, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.audioCapabilities = audioCapabilities;
    }

    @Override
    protected int supportsFormat(MediaCodecSelector mediaCodecSelector,
            @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, Format format)
            throws MediaCodecUtil.DecoderQueryException {
        String mimeType = format.sampleMimeType;
        if (!MimeTypes.isAudio(mimeType)) {
            return FORMAT_UNSUPPORTED_TYPE;
        }
        boolean supportsDrm = supportsFormatDrm(drmSessionManager, format);
        if (supportsDrm && allowPassthrough(mimeType) && mediaCodecSelector.getPassthroughDecoderInfo() != null) {
            // No tunneling bit is ever set in these results, so they read as
            // TUNNELING_NOT_SUPPORTED; ExoPlayer's renderer reports tunneling support on API 21
            // and above.
            return ADAPTIVE_NOT_SEAMLESS | FORMAT_HANDLED;
        }
        List<MediaCodecInfo> decoderInfos = getDecoderInfos(mediaCodecSelector, format);
        if (decoderInfos.isEmpty()) {
            return FORMAT_UNSUPPORTED_SUBTYPE;
        }
        if (!supportsDrm) {
            return FORMAT_UNSUPPORTED_DRM;
        }
        MediaCodecInfo decoderInfo = decoderInfos.get(0);
        return ADAPTIVE_NOT_SEAMLESS | (decoderInfo.isCodecSupported(format) ? FORMAT_HANDLED
                : FORMAT_EXCEEDS_CAPABILITIES);
    }

    /** Whether the output can take the encoding of the MIME type without decoding. */
    private boolean allowPassthrough(@Nullable String mimeType) {
        int encoding = getEncoding(mimeType);
        return encoding != AudioFormat.ENCODING_INVALID && audioCapabilities != null
                && audioCapabilities.supportsEncoding(encoding);
    }

    private static int getEncoding(@Nullable String mimeType) {
        if (MimeTypes.AUDIO_AC3.equals(mimeType)) {
            return AudioFormat.ENCODING_AC3;
        } else if (MimeTypes.AUDIO_E_AC3.equals(mimeType) || MimeTypes.AUDIO_E_AC3_JOC.equals(mimeType)) {
            return AudioFormat.ENCODING_E_AC3;
        } else if (MimeTypes.AUDIO_DTS.equals(mimeType)) {
            return AudioFormat.ENCODING_DTS;
        } else if (MimeTypes.AUDIO_DTS_HD.equals(mimeType)) {
            return AudioFormat.ENCODING_DTS_HD;
        }
        return AudioFormat.ENCODING_INVALID;
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
        // Only the volume message is handled, and the value is just stored; ExoPlayer's renderer
        // passes it to its AudioSink and also handles audio attributes and other message types,
        // which this stub drops without calling super.
        if (messageType == C.MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        super.onEnabled(joining);
        final DecoderCounters counters = decoderCounters;
        postEvent(eventHandler, eventListener, () -> eventListener.onAudioEnabled(counters));
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        final DecoderCounters counters = decoderCounters;
        counters.ensureUpdated();
        postEvent(eventHandler, eventListener, () -> eventListener.onAudioDisabled(counters));
    }

    @Override
    protected void onInputFormatChanged(final Format newFormat) throws ExoPlaybackException {
        super.onInputFormatChanged(newFormat);
        postEvent(eventHandler, eventListener, () -> eventListener.onAudioInputFormatChanged(newFormat));
    }
}
