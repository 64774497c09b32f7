// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.os.Build;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Finds the device's decoders through {@link MediaCodecList}. */
public final class MediaCodecUtil {

    /** Thrown when the decoders cannot be queried. */
    public static class DecoderQueryException extends Exception {
        private DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private static final HashMap<String, List<MediaCodecInfo>> decoderInfosCache = new HashMap<>();

    private MediaCodecUtil() {
    }

    /** The first decoder for the MIME type, or null if there is none. */
    @Nullable
    public static MediaCodecInfo getDecoderInfo(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        List<MediaCodecInfo> decoderInfos = getDecoderInfos(mimeType, secure, tunneling);
        return decoderInfos.isEmpty() ? null : decoderInfos.get(0);
    }

    /** A passthrough decoder named after the device's raw audio decoder, or null if there is none. */
    @Nullable
    public static MediaCodecInfo getPassthroughDecoderInfo() throws DecoderQueryException {
        MediaCodecInfo rawDecoder = getDecoderInfo(MimeTypes.AUDIO_RAW, false, false);
        return rawDecoder == null ? null : MediaCodecInfo.newPassthroughInstance(rawDecoder.name);
    }

    /**
     * The decoders for the MIME type. A secure request lists the secure decoders; a tunneling
     * request only the decoders that support tunneling.
     */
    public static synchronized List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure,
            boolean tunneling) throws DecoderQueryException {
        String key = mimeType + "|" + secure + "|" + tunneling;
        List<MediaCodecInfo> cached = decoderInfosCache.get(key);
        if (cached != null) {
            return cached;
        }
        List<MediaCodecInfo> decoderInfos = new ArrayList<>();
        try {
            android.media.MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            // Every decoder that is not an encoder and lists the MIME type is kept, in the order
            // MediaCodecList gives; ExoPlayer also drops decoders it knows to be unusable on some
            // devices.
            for (android.media.MediaCodecInfo info : infos) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    boolean secureSupported = capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback);
                    boolean secureRequired = capabilities.isFeatureRequired(CodecCapabilities.FEATURE_SecurePlayback);
                    boolean tunnelingSupported =
                            capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback);
                    // Tunneling filters only a tunneling request, so decoders that require
                    // tunneling are still listed for a plain request; ExoPlayer drops those too.
                    if ((tunneling && !tunnelingSupported) || (!secure && secureRequired)
                            || (secure && !secureSupported)) {
                        continue;
                    }
                    boolean hardwareAccelerated = false;
                    boolean softwareOnly = false;
                    boolean vendor = true;
                    if (Build.VERSION.SDK_INT >= 29) {
                        hardwareAccelerated = info.isHardwareAccelerated();
                        softwareOnly = info.isSoftwareOnly();
                        vendor = info.isVendor();
                    } else {
                        String name = info.getName().toLowerCase();
                        // Before API 29 only these three prefixes mark a decoder as software only.
                        // ExoPlayer's name rules treat more names as software only, such as those
                        // starting with omx.ffmpeg., while its vendor test uses the same three
                        // prefixes as here.
                        softwareOnly = name.startsWith("omx.google.") || name.startsWith("c2.android.")
                                || name.startsWith("c2.google.");
                        hardwareAccelerated = !softwareOnly;
                        vendor = !softwareOnly;
                    }
                    decoderInfos.add(MediaCodecInfo.newInstance(info.getName(), mimeType, type, capabilities,
                            hardwareAccelerated, softwareOnly, vendor, false, secure));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        List<MediaCodecInfo> result = Collections.unmodifiableList(decoderInfos);
        if (!result.isEmpty()) {
            // An empty answer is asked again: the decoders a test host offers can change.
            decoderInfosCache.put(key, result);
        }
        return result;
    }

    /**
     * The framework profile and level named by an H.264 codecs string ("avc1.PPCCLL" or
     * "avc1.P.L"), or null when the string is not H.264 or cannot be read.
     */
    @Nullable
    static int[] getAvcProfileAndLevel(String codecs) {
        String[] parts = codecs.trim().split("\\.");
        if (parts.length < 2 || !("avc1".equals(parts[0]) || "avc3".equals(parts[0]))) {
            return null;
        }
        int profileInteger;
        int levelInteger;
        try {
            if (parts[1].length() == 6) {
                profileInteger = Integer.parseInt(parts[1].substring(0, 2), 16);
                levelInteger = Integer.parseInt(parts[1].substring(4), 16);
            } else if (parts.length >= 3) {
                profileInteger = Integer.parseInt(parts[1]);
                levelInteger = Integer.parseInt(parts[2]);
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        int profile;
        switch (profileInteger) {
            case 66: profile = CodecProfileLevel.AVCProfileBaseline; break;
            case 77: profile = CodecProfileLevel.AVCProfileMain; break;
            case 88: profile = CodecProfileLevel.AVCProfileExtended; break;
            case 100: profile = CodecProfileLevel.AVCProfileHigh; break;
            case 110: profile = CodecProfileLevel.AVCProfileHigh10; break;
            case 122: profile = CodecProfileLevel.AVCProfileHigh422; break;
            case 244: profile = CodecProfileLevel.AVCProfileHigh444; break;
            default: return null;
        }
        int level;
        switch (levelInteger) {
            case 10: level = CodecProfileLevel.AVCLevel1; break;
            case 11: level = CodecProfileLevel.AVCLevel11; break;
            case 12: level = CodecProfileLevel.AVCLevel12; break;
            case 13: level = CodecProfileLevel.AVCLevel13; break;
            case 20: level = CodecProfileLevel.AVCLevel2; break;
            case 21: level = CodecProfileLevel.AVCLevel21; break;
            case 22: level = CodecProfileLevel.AVCLevel22; break;
            case 30: level = CodecProfileLevel.AVCLevel3; break;
            case 31: level = CodecProfileLevel.AVCLevel31; break;
            case 32: level = CodecProfileLevel.AVCLevel32; break;
            case 40: level = CodecProfileLevel.AVCLevel4; break;
            case 41: level = CodecProfileLevel.AVCLevel41; break;
            case 42: level = CodecProfileLevel.AVCLevel42; break;
            case 50: level = CodecProfileLevel.AVCLevel5; break;
            case 51: level = CodecProfileLevel.AVCLevel51; break;
            case 52: level = CodecProfileLevel.AVCLevel52; break;
            default: return null;
        }
        return new int[] {profile, level};
    }
}
