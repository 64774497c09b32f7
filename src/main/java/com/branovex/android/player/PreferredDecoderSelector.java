/*
 * Chooses media codec decoders for a MIME type, letting configured preferences force one named
 * decoder and, in filter mode 1, dropping video decoders that cannot play the given format.
 * Preferences arrive through setPreferredDecoders as one video name, one audio name, and names
 * keyed by exact MIME type for other cases. getDecoderInfos queries MediaCodecUtil, narrows the
 * list to the preferred decoder when it is found, then applies the filter. It never returns null.
 */
package com.branovex.android.player;

import com.branovex.android.PlayerSDK;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PreferredDecoderSelector implements MediaCodecSelector {
    private String videoDecoder;
    private String audioDecoder;
    /**
     * Built for the first non-empty preference list; after that it is only cleared, never
     * replaced.
     */
    private HashMap<String, String> decoderByMimeType;
    /**
     * Starts from PlayerSDK.bufferLevelFlag; only the value 1 turns on format filtering.
     */
    private int filterMode = PlayerSDK.bufferLevelFlag;

    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mimeType, Format format, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> decoders = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        if (decoders != null && !decoders.isEmpty()) {
            MediaCodecInfo selectedCodec = selectDecoder(decoders, mimeType);
            if (selectedCodec != null) {
                // If the preferred name is not in the query result, the full list is kept and a
                // warning has been logged.
                decoders = Arrays.asList(selectedCodec);
            }
            if (filterMode == 1 && MimeTypes.isVideo(mimeType)) {
                List<MediaCodecInfo> filteredDecoders = new ArrayList<MediaCodecInfo>();
                // With a null format no decoder passes, so filtering leaves an empty list and the
                // error below is logged.
                if (format != null) {
                    for (int i = 0; i < decoders.size(); i++) {
                        MediaCodecInfo decoderInfo = decoders.get(i);
                        if (decoderInfo.isCodecSupported(format)) {
                            filteredDecoders.add(decoders.get(i));
                        }
                    }
                }
                decoders = filteredDecoders;
            }
        }
        if (decoders == null || decoders.isEmpty()) {
            Logger.error("MediaCodecSelector", "Not found codec for stream mimetype = " + mimeType + ", format = " + format + ", secure = " + requiresSecureDecoder);
        }
        // Null from the query becomes an empty list for the caller.
        return decoders == null ? Collections.<MediaCodecInfo>emptyList() : decoders;
    }

    private MediaCodecInfo selectDecoder(List<MediaCodecInfo> decoders, String mimeType) {
        String decoderName = null;
        // The video and audio names take priority over the map. For example, for video/avc with
        // videoDecoder unset, the map entry for video/avc is used instead.
        if (videoDecoder != null && MimeTypes.isVideo(mimeType)) {
            decoderName = videoDecoder;
        } else if (audioDecoder != null && MimeTypes.isAudio(mimeType)) {
            decoderName = audioDecoder;
        } else {
            if (decoderByMimeType != null) {
                decoderName = decoderByMimeType.get(mimeType);
            }
        }
        if (decoderName != null) {
            for (MediaCodecInfo mediaCodecInfo : decoders) {
                if (decoderName.equals(mediaCodecInfo.name)) {
                    Logger.info("MediaCodecSelector", "Forcing decoder " + decoderName + " for mimetype " + mimeType);
                    return mediaCodecInfo;
                }
            }
            Logger.warn("MediaCodecSelector", "Preferred decoder " + decoderName + " for mimetype " + mimeType + " is not found");
        }

        return null;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    @Override
    public MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
        return MediaCodecUtil.getPassthroughDecoderInfo();
    }

    /**
     * Each call resets all preferences first, so an empty list clears them. Pairs are applied in
     * order. "video" and "audio" keys set those names, and a later pair wins. Any other key maps a
     * MIME type to a decoder, and a null name removes that entry.
     */
    public void setPreferredDecoders(List<StringPair> preferredDecoders) {
        this.videoDecoder = null;
        this.audioDecoder = null;
        if (decoderByMimeType != null) {
            decoderByMimeType.clear();
        }
        if (preferredDecoders.isEmpty()) {
            return;
        }
        if (decoderByMimeType == null) {
            decoderByMimeType = new HashMap<String, String>();
        }
        for (StringPair pair : preferredDecoders) {
            if ("video".equals(pair.primaryValue)) {
                videoDecoder = pair.secondaryValue;
            } else if ("audio".equals(pair.primaryValue)) {
                audioDecoder = pair.secondaryValue;
            } else {
                if (pair.secondaryValue == null) {
                    decoderByMimeType.remove(pair.primaryValue);
                } else {
                    decoderByMimeType.put(pair.primaryValue, pair.secondaryValue);
                }
            }
        }
    }
}
