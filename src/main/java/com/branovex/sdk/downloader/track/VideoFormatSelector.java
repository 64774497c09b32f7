/*
 * Reduces a format list to the indices of playable formats. selectVideoFormats walks the list and
 * keeps each index that passes isPlayable. isPlayable runs cheap checks first: the mime
 * allow-list, then the HD limit. Only after those does it query a decoder through CodecUtil and,
 * on API 21 and later, test size and frame rate against the decoder's video capabilities. A failed
 * decoder query aborts the whole selection with CodecUtil.DecoderQueryException, and no partial
 * result is returned.
 */
package com.branovex.sdk.downloader.track;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodecInfo;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the video formats of one adaptation set or stream element that this device can play.
 */
final class VideoFormatSelector {

    private VideoFormatSelector() {
    }

    /**
     * Returns the indices of the playable formats, in list order. A format is left out when
     * allowedMimes is given and names neither its container nor its sample mime type, when
     * filterHd is set and it is HD (1280 wide or 720 high or more), or when no decoder of the
     * device takes its mime type, size and frame rate. A format whose mime type is unknown is kept.
     * The decision depends on the device's decoders only; the context is not consulted.
     */
    static int[] selectVideoFormats(Context context, List<Format> formats, String[] allowedMimes, boolean filterHd) throws CodecUtil.DecoderQueryException {
        // The number of playable formats is unknown until the scan ends, so the indices are
        // collected in a list and then copied into a primitive array.
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < formats.size(); i++) {
            if (isPlayable(formats.get(i), allowedMimes, filterHd)) {
                selected.add(i);
            }
        }
        int[] indices = new int[selected.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = selected.get(i);
        }
        return indices;
    }

    private static boolean isPlayable(Format format, String[] allowedMimes, boolean filterHd) throws CodecUtil.DecoderQueryException {
        // Passing the allow-list needs only one of the two mimes to match; a null mime never
        // matches, so a format with neither mime set fails whenever a list is given.
        if (allowedMimes != null && !contains(allowedMimes, format.containerMimeType) && !contains(allowedMimes, format.sampleMimeType)) {
            return false;
        }
        // For example, 1280x534 counts as HD because of its width, and 960x720 because of its
        // height.
        if (filterHd && (format.width >= 1280 || format.height >= 720)) {
            return false;
        }
        // Without a sample mime, the codecs string is mapped to a video mime; an avc1 codecs
        // string, for example, gives video/avc.
        String mimeType = format.sampleMimeType != null ? format.sampleMimeType : MimeTypes.getVideoMediaMimeType(format.codecs);
        if (mimeType == null) {
            return true;
        }
        CodecCapabilityInfo decoder = CodecUtil.getDecoderInfo(mimeType);
        if (decoder == null) {
            return false;
        }
        // Size and rate can only be checked when the decoder reports its capabilities.
        if (format.width > 0 && format.height > 0 && decoder.capabilities != null && Util.SDK_INT >= 21) {
            return isSizeAndRateSupported(decoder.capabilities, format.width, format.height, format.frameRate);
        }
        return true;
    }

    @TargetApi(21)
    private static boolean isSizeAndRateSupported(MediaCodecInfo.CodecCapabilities capabilities, int width, int height, float frameRate) {
        MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
        // When the decoder reports no video capabilities there is nothing to test, so the format
        // is kept.
        if (video == null) {
            return true;
        }
        // The frame rate defaults to Format.NO_VALUE (-1) when unknown, so such formats are
        // checked by size alone.
        return frameRate > 0 ? video.areSizeAndRateSupported(width, height, frameRate) : video.isSizeSupported(width, height);
    }

    private static boolean contains(String[] values, String value) {
        // A null value never matches, even if the array contains null.
        if (value == null) {
            return false;
        }
        for (String v : values) {
            if (value.equals(v)) {
                return true;
            }
        }
        return false;
    }
}
