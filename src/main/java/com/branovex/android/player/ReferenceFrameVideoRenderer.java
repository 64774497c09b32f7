/*
 * Extends ExoPlayer's MediaCodecVideoRenderer with codec adjustments controlled by PlayerSDK
 * static settings, which are read each time they are needed. canKeepCodec derives a fast bitrate
 * switching setting and may rebuild the codec info before deferring to the superclass. In debug
 * mode on matching devices, it also parses the SPS reference frame count and forces a new codec
 * when that count grows. The other overrides can drop the codec max input size, ask for blank
 * buffers on shutdown, and choose whether to use a dummy surface.
 */
package com.branovex.android.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.branovex.android.PlayerSDK;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.List;

class ReferenceFrameVideoRenderer extends MediaCodecVideoRenderer {
    /**
     * Fixed at construction from the device and hardware names, and checked only in debug mode.
     */
    private boolean needsWorkaround;
    /**
     * A negative value means no count is known yet, so canKeepCodec parses the old format again.
     * Once a count is found, the field holds the largest one seen.
     */
    private int maxRefFrames = -1;
    /**
     * Read only in getMediaFormat.
     */
    private final boolean pushBlankBuffers;

    ReferenceFrameVideoRenderer(Context context,
                                MediaCodecSelector mediaCodecSelector,
                                long allowedJoiningTimeMs,
                                DrmSessionManager drmSessionManager,
                                boolean playClearSamplesWithoutKeys,
                                Handler eventHandler,
                                VideoRendererEventListener eventListener,
                                int maxDroppedFrameCountToNotify,
                                boolean pushBlankBuffers) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs,
            drmSessionManager, playClearSamplesWithoutKeys,
            eventHandler, eventListener, maxDroppedFrameCountToNotify);

        this.needsWorkaround = isWorkaroundDevice();
        this.pushBlankBuffers = pushBlankBuffers;
    }

    /**
     * Scans the codec-specific data buffers for the first SPS NAL unit and returns its
     * maxNumRefFrames. The first buffer that contains an SPS decides the result. It returns -1 for
     * a null format, empty init data or no SPS.
     */
    private int findMaxRefFrames(Format format) {
        if (format != null && format.initializationData != null && format.initializationData.size() != 0) {
            List<byte[]> initData = format.initializationData;
            for (byte[] csd : initData) {
                int offset = 0;
                int limit = csd.length;
                // Prefix state used by findNalUnit across calls within one buffer; it is reset for
                // each buffer.
                boolean[] prefixFlags = new boolean[3];
                while (true) {
                    // Returns the offset of the next three-byte start code, or limit when none is
                    // left. For data beginning 00 00 01 67, it returns 0 and the header byte at
                    // offset 3 marks an SPS.
                    offset = NalUnitUtil.findNalUnit(csd, offset, limit, prefixFlags);
                    if (offset == limit) {
                        break;
                    }

                    int nalUnitType = NalUnitUtil.getNalUnitType(csd, offset);
                    if (nalUnitType == NalUnitUtil.NAL_UNIT_TYPE_SPS) {
                        // Parsing starts past the start code, at the NAL header.
                        NalUnitUtil.SpsData sps = NalUnitUtil.parseSpsNalUnit(csd, offset + 3, limit);
                        return sps.maxNumRefFrames;
                    }
                    // Steps over this start code, so the next search begins after it.
                    offset += 3;
                }
            }
        }

        return -1;
    }

    /**
     * True when Build.DEVICE matches either listed name, ignoring case, or when lower-cased
     * Build.HARDWARE matches either listed hardware name.
     */
    private boolean isWorkaroundDevice() {
        boolean isTestDevice = Build.DEVICE.equalsIgnoreCase("hwp7");
        boolean isTestDeviceAle = Build.DEVICE.equalsIgnoreCase("hwALE-H");
        boolean isQualcomm = Build.HARDWARE.toLowerCase().equals("qcom") || Build.HARDWARE.toLowerCase().equals("qualcomm");
        return isTestDevice || isTestDeviceAle || isQualcomm;
    }

    @Override
    protected int canKeepCodec(MediaCodec codec, MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
        int result;

        boolean enableFastBitrateSwitching;

        // Mode 2 turns fast switching off; 1, 0 and any other value leave it on. Only modes 1 and
        // 2 log the choice.
        switch (PlayerSDK.fastBitrateSwitchMode) {
            case 1:
                Logger.info("VideoTrackRenderer", "Force enabled fast bitrate switching");
                enableFastBitrateSwitching = true;
                break;
            case 2:
                Logger.info("VideoTrackRenderer", "Force disabled fast bitrate switching");
                enableFastBitrateSwitching = false;
                break;
            case 0:
            default:
                enableFastBitrateSwitching = true;
                break;

        }
        MediaCodecInfo newCodecInfo = codecInfo;

        // Rebuilds the info only when the setting differs from the codec's adaptive flag, copying
        // every other field. The negated setting goes into ExoPlayer's force-disable-adaptive
        // argument, so mode 2 with an adaptive codec gives a non-adaptive copy.
        if (enableFastBitrateSwitching != codecInfo.adaptive) {
            newCodecInfo = MediaCodecInfo.newInstance(
                codecInfo.name, codecInfo.mimeType, codecInfo.codecMimeType, codecInfo.capabilities,
                codecInfo.hardwareAccelerated, codecInfo.softwareOnly, codecInfo.vendor,
                !enableFastBitrateSwitching, codecInfo.secure);
        }

        // Reference-frame tracking runs only when PlayerSDK.debugMode is on and the device matched
        // at construction.
        if (PlayerSDK.debugMode && needsWorkaround) {
            if (maxRefFrames < 0) {
                // Seeded lazily from the old format. If no SPS is found, the value stays negative
                // and is retried on the next call.
                maxRefFrames = findMaxRefFrames(oldFormat);
            }
            // The decoder is reset when the number of reference frames grows;
            // the largest number seen so far is kept
            if (newFormat != null && oldFormat != null) {
                int newRefFrames = findMaxRefFrames(newFormat);
                // Example: with maxRefFrames at 4, a new SPS count of 5 logs, stores 5 and returns
                // NO. A later count of 4 keeps 5 and falls through to the superclass. A count of 4
                // against an unknown -1 also forces a reset.
                if (newRefFrames >= 0) {
                    boolean increasedRefFrames = newRefFrames > maxRefFrames;
                    maxRefFrames = Math.max(maxRefFrames, newRefFrames);
                    if (increasedRefFrames) {
                        Logger.info("VideoTrackRenderer", "Number of reference frames increased to " + maxRefFrames + ". Resetting decoder!");
                        return KEEP_CODEC_RESULT_NO;
                    }
                }
            }
        }
        // Every path except the reference-frame reset ends here, with the codec info that may have
        // been rebuilt.
        result = super.canKeepCodec(codec, newCodecInfo, oldFormat, newFormat);

        return result;
    }

    @Override
    protected CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format, Format[] streamFormats) {
        CodecMaxValues values = super.getCodecMaxValues(codecInfo, format, streamFormats);
        // Keeps width and height but sets the input size to -1, ExoPlayer's no-value marker, so no
        // max input size is put on the codec format.
        if (PlayerSDK.disableCodecMaxInputSize) {
            return new CodecMaxValues(values.width, values.height, -1);
        }
        return values;
    }

    @Override
    protected MediaFormat getMediaFormat(Format format, String codecMimeType, CodecMaxValues codecMaxValues, float codecOperatingRate, boolean deviceNeedsAutoFrcWorkaround, int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = super.getMediaFormat(format, codecMimeType, codecMaxValues, codecOperatingRate, deviceNeedsAutoFrcWorkaround, tunnelingAudioSessionId);
        // The key is set only on API 19 or later and only when requested at construction. The
        // whole format is logged on every call.
        if(this.pushBlankBuffers && Build.VERSION.SDK_INT >=19) {
            mediaFormat.setInteger("push-blank-buffers-on-shutdown", 1);
        }
        Logger.info("VideoTrackRenderer", "Media Format use to configure codec: " + mediaFormat.toString());
        return mediaFormat;
    }

    @Override
    protected boolean shouldUseDummySurface(MediaCodecInfo codecInfo) {
        // Mode 0 keeps the superclass choice, mode 2 never uses a dummy surface, and mode 1 or any
        // other value always uses one.
        switch (PlayerSDK.dummySurfaceMode) {
            case 0:
                return super.shouldUseDummySurface(codecInfo);
            case 2:
                return false;
            case 1:
            default:
                return true;
        }
    }
}
