/*
 * Converts an ExoPlayer Format into an Android MediaFormat. The MIME type is always written. Every
 * other field is copied only when it holds a real value, so Format.NO_VALUE numbers and null
 * strings, arrays or color info are skipped. Codec-specific data entries become csd-0, csd-1 and
 * so on, in list order.
 */
package com.branovex.sdk.oma;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaFormat;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.video.ColorInfo;

import java.nio.ByteBuffer;

public class MediaFormats {

    @SuppressLint("InlinedApi")
    @TargetApi(16)
    public static MediaFormat toMediaFormat(Format format) {
        MediaFormat result = new MediaFormat();

        result.setString(MediaFormat.KEY_MIME, format.sampleMimeType);
        setOptionalString(result, MediaFormat.KEY_LANGUAGE, format.language);
        setOptionalInt(result, MediaFormat.KEY_MAX_INPUT_SIZE, format.maxInputSize);
        setOptionalInt(result, MediaFormat.KEY_WIDTH, format.width);
        setOptionalInt(result, MediaFormat.KEY_HEIGHT, format.height);
        setOptionalFloat(result, MediaFormat.KEY_FRAME_RATE, format.frameRate);
        setOptionalInt(result, MediaFormat.KEY_ROTATION, format.rotationDegrees);
        setOptionalInt(result, MediaFormat.KEY_CHANNEL_COUNT, format.channelCount);
        setOptionalInt(result, MediaFormat.KEY_SAMPLE_RATE, format.sampleRate);
        // The index j forms the key, so two entries produce csd-0 and csd-1. ByteBuffer.wrap
        // shares each array rather than copying it.
        for (int j = 0; j < format.initializationData.size(); j++) {
            result.setByteBuffer("csd-" + j, ByteBuffer.wrap(format.initializationData.get(j)));
        }

        setColorInfo(result, format.colorInfo);

        return result;
    }

    @TargetApi(24)
    private static void setColorInfo(MediaFormat result, ColorInfo inputValue) {
        // Without color info, no color keys are written at all.
        if(inputValue == null) {
            return;
        }

        setOptionalInt(result, MediaFormat.KEY_COLOR_TRANSFER, inputValue.colorTransfer);
        // ColorInfo's colorSpace is stored under the color-standard key.
        setOptionalInt(result, MediaFormat.KEY_COLOR_STANDARD, inputValue.colorSpace);
        setOptionalInt(result, MediaFormat.KEY_COLOR_RANGE, inputValue.colorRange);
        setOptionalBytes(result, MediaFormat.KEY_HDR_STATIC_INFO, inputValue.hdrStaticInfo);
    }

    @TargetApi(16)
    private static void setOptionalFloat(MediaFormat result, String key, float value) {
        // The int sentinel is widened to float for this comparison, so the same NO_VALUE marks an
        // unset frame rate.
        if (value != Format.NO_VALUE) {
            result.setFloat(key, value);
        }
    }

    @TargetApi(16)
    private static void setOptionalInt(MediaFormat result, String key, int value) {
        if (value != Format.NO_VALUE) {
            result.setInteger(key, value);
        }
    }

    @TargetApi(16)
    private static void setOptionalString(MediaFormat result, String key, String value) {
        if (value != null) {
            result.setString(key, value);
        }
    }

    @TargetApi(16)
    private static void setOptionalBytes(MediaFormat result, String key, byte[] value) {
        if (value != null) {
            result.setByteBuffer(key, ByteBuffer.wrap(value));
        }
    }
}
