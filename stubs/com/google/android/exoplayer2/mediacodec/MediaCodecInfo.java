// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

/** A decoder of the device and what it supports. */
public final class MediaCodecInfo {

    /** Decoder name, e.g. "OMX.google.h264.decoder". */
    public final String name;
    /** MIME type that was queried, e.g. "video/avc". */
    public final String mimeType;
    /** MIME type the codec is configured with. */
    @Nullable public final String codecMimeType;
    /** The framework capabilities, or null if not known. */
    @Nullable public final CodecCapabilities capabilities;
    /** Whether the decoder adapts to resolution changes seamlessly. */
    public final boolean adaptive;
    /** Whether the decoder supports tunneling. */
    public final boolean tunneling;
    /** Whether the decoder is secure. */
    public final boolean secure;
    /** Whether the decoder is for passthrough (no decoding). */
    public final boolean passthrough;
    /** Whether the decoder is hardware accelerated. */
    public final boolean hardwareAccelerated;
    /** Whether the decoder is software only. */
    public final boolean softwareOnly;
    /** Whether the decoder comes from the device vendor. */
    public final boolean vendor;

    private MediaCodecInfo(String name, String mimeType, @Nullable String codecMimeType,
            @Nullable CodecCapabilities capabilities, boolean passthrough, boolean hardwareAccelerated,
            boolean softwareOnly, boolean vendor, boolean forceDisableAdaptive, boolean forceSecure) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.passthrough = passthrough;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.vendor = vendor;
        this.adaptive = !forceDisableAdaptive && capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback);
        this.tunneling = capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback);
        this.secure = forceSecure || (capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback));
    }

    /** A passthrough decoder. */
    public static MediaCodecInfo newPassthroughInstance(String name) {
        return new MediaCodecInfo(name, null, null, null, true, false, true, false, false, false);
    }

    /** A decoder with the given properties. */
    public static MediaCodecInfo newInstance(String name, String mimeType, @Nullable String codecMimeType,
            @Nullable CodecCapabilities capabilities, boolean hardwareAccelerated, boolean softwareOnly,
            boolean vendor, boolean forceDisableAdaptive, boolean forceSecure) {
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, false, hardwareAccelerated,
                softwareOnly, vendor, forceDisableAdaptive, forceSecure);
    }

    /** The profile/level pairs the decoder supports. */
    public CodecProfileLevel[] getProfileLevels() {
        return capabilities == null || capabilities.profileLevels == null
                ? new CodecProfileLevel[0] : capabilities.profileLevels;
    }

    /**
     * Whether the decoder can decode the format's codec: the codec's MIME type must match, and for
     * H.264 the profile and level named by the codecs string must be supported.
     */
    public boolean isCodecSupported(Format format) {
        if (format.codecs == null || mimeType == null) {
            return true;
        }
        String codecMimeType = MimeTypes.getMediaMimeType(format.codecs);
        if (codecMimeType == null) {
            return true;
        }
        if (!mimeType.equals(codecMimeType)) {
            return false;
        }
        // Only H.264 codecs strings are read for profile and level here, so HEVC, VP9 and other
        // codecs strings pass once the MIME type matches. ExoPlayer's getCodecProfileAndLevel
        // reads several of those too and can reject them.
        int[] profileAndLevel = MediaCodecUtil.getAvcProfileAndLevel(format.codecs);
        if (profileAndLevel == null) {
            return true;
        }
        for (CodecProfileLevel profileLevel : getProfileLevels()) {
            if (profileLevel.profile == profileAndLevel[0] && profileLevel.level >= profileAndLevel[1]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
