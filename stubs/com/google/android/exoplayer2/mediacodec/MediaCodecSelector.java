// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.mediacodec;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

import java.util.List;

/** Chooses the decoders for a format. */
public interface MediaCodecSelector {

    /** The device's decoders in order of preference. */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
        @Override
        public List<MediaCodecInfo> getDecoderInfos(String mimeType, @Nullable Format format,
                boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        }

        @Override
        @Nullable
        public MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getPassthroughDecoderInfo();
        }
    };

    /** The decoders for the MIME type (and format, when known), most preferred first. */
    List<MediaCodecInfo> getDecoderInfos(String mimeType, @Nullable Format format, boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException;

    /** The decoder for audio passthrough, or null. */
    @Nullable
    MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException;
}
