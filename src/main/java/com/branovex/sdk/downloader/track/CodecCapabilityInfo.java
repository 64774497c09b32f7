/*
 * Bundles a codec name with its MediaCodec capabilities and computes once, at construction,
 * whether adaptive playback is supported; the flag is false for null capabilities or below API
 * level 19.
 */
package com.branovex.sdk.downloader.track;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;

import com.google.android.exoplayer2.util.Util;

@TargetApi(16)
final class CodecCapabilityInfo {

    final String codecName;
    final MediaCodecInfo.CodecCapabilities capabilities;
    final boolean adaptiveSupported;

    CodecCapabilityInfo(String codecName, MediaCodecInfo.CodecCapabilities capabilities) {
        this.codecName = codecName;
        this.capabilities = capabilities;
        this.adaptiveSupported = isUsable(capabilities);
    }

    private static boolean isUsable(MediaCodecInfo.CodecCapabilities capabilities) {
        return capabilities != null && Util.SDK_INT >= 19 && isAdaptivePlaybackSupported(capabilities);
    }

    /**
     * A separate method, so the API 19 call runs only after isUsable has checked the SDK level.
     */
    @TargetApi(19)
    private static boolean isAdaptivePlaybackSupported(MediaCodecInfo.CodecCapabilities capabilities) {
        return capabilities.isFeatureSupported("adaptive-playback");
    }
}
