/*
 * Wraps ExoPlayer's decoder lookup for the track selectors: a found decoder becomes a
 * CodecCapabilityInfo holding only its name and capabilities, and the library's query failure
 * becomes this class's IOException subtype, which keeps the original as its cause.
 */
package com.branovex.sdk.downloader.track;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.io.IOException;

/**
 * Decoder queries of the track selectors. Failures are reported as an IOException, so the
 * selectors' callers handle them on their I/O error path.
 */
final class CodecUtil {

    private CodecUtil() {
    }

    /**
     * Thrown when the device's decoders cannot be queried.
     */
    static final class DecoderQueryException extends IOException {
        DecoderQueryException(Throwable cause) {
            // The cause's message is added to the fixed prefix, and the cause is kept for its
            // stack trace.
            super("Unable to query the decoders: " + cause.getMessage(), cause);
        }
    }

    /**
     * Returns the first non-secure decoder for the mime type, or null when the device has none.
     */
    static CodecCapabilityInfo getDecoderInfo(String mimeType) throws DecoderQueryException {
        try {
            MediaCodecInfo decoder = MediaCodecUtil.getDecoderInfo(mimeType, false, false);
            // A null lookup result stays null, so callers must treat null as no decoder.
            return decoder == null ? null : new CodecCapabilityInfo(decoder.name, decoder.capabilities);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw new DecoderQueryException(e);
        }
    }
}
