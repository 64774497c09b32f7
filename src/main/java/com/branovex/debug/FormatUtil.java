/*
 * Static helpers that turn player values into short debug strings and a color: formats, data and
 * track type codes, times, byte ranges, decoder counters and name:value fields. No method keeps
 * state between calls.
 */
package com.branovex.debug;

import android.graphics.Color;

import com.branovex.utils.StringFormatter;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FormatUtil {
    /**
     * Hashes the "widthxheight@bitrate" key and uses the hash's red, green and blue bytes with
     * alpha 128, so formats equal in those three fields always get the same half-transparent
     * color.
     */
    public static int getFormatColor(Format f) {
        String s = StringFormatter.format(Locale.ENGLISH, "%dx%d@%d", f.width, f.height, f.bitrate);
        int hashCode = s.hashCode();
        return Color.argb(128, Color.red(hashCode), Color.green(hashCode), Color.blue(hashCode));
    }

    /**
     * Unlisted codes keep their number in the label, so 99 becomes "unknown-99".
     */
    static String getDataTypeName(int dataType) {
        String name;
        switch (dataType) {
            case C.DATA_TYPE_MEDIA:
                name = "media";
                break;
            case C.DATA_TYPE_MEDIA_INITIALIZATION:
                name = "media-init";
                break;
            case C.DATA_TYPE_DRM:
                name = "drm";
                break;
            case C.DATA_TYPE_MANIFEST:
                name = "manifest";
                break;
            case C.DATA_TYPE_TIME_SYNCHRONIZATION:
                name = "time-sync";
                break;
            case C.DATA_TYPE_UNKNOWN:
                name = "unknown";
                break;
            default:
                name = "unknown-" + dataType;
                break;
        }
        return name;
    }

    /**
     * Example: 3723004 ms gives 3723 s and 4 ms, so hours 1, minutes 2, seconds 3 and
     * "01:02:03.004"; below an hour the hours field is dropped, so 65432 gives "01:05.432".
     */
    static String formatTime(long ms) {
        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        long totalSeconds = ms / 1000;
        long milliseconds = ms % 1000;
        if (totalSeconds < 0) {
            // The sign is written into the same builder the Formatter appends to, so it lands
            // before the digits.
            mFormatBuilder.append("-");
            totalSeconds = Math.abs(totalSeconds);
        }

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return mFormatter.format("%02d:%02d:%02d." + "%03d", hours, minutes, seconds, milliseconds).toString();
        } else {
            return mFormatter.format("%02d:%02d." + "%03d", minutes, seconds, milliseconds).toString();
        }
    }

    /**
     * Empty when start is negative; end is added after a dash only when it is positive.
     */
    static String formatTimeRange(long start, long end) {
        String s = "";
        if (start >= 0) {
            s = StringFormatter.formatDuration(start, TimeUnit.MILLISECONDS);
            if (end > 0) {
                s += "-" + StringFormatter.formatDuration(end, TimeUnit.MILLISECONDS);
            }
        }
        return s;
    }

    static String formatDecoderCounters(DecoderCounters counter) {
        return "Init Count " + counter.decoderInitCount + ", "
                + "Release Count " + counter.decoderReleaseCount + ", "
                + "Dropped Out-Buffers " + counter.droppedBufferCount + ", "
                + "Dropped to i-Frames " + counter.droppedToKeyframeCount + ", "
                + "Dropped Max Consecutive Buffer " + counter.maxConsecutiveDroppedBufferCount + ", "
                + "Input Buffer " + counter.inputBufferCount + ", "
                + "Output Buffer " + counter.renderedOutputBufferCount + ", "
                + "Skipped Input Buffer " + counter.skippedInputBufferCount + ", "
                + "Skipped Output Buffer " + counter.skippedOutputBufferCount;
    }

    /**
     * Inclusive byte range: position 100 with length 50 gives "100-149", position 500 with unset
     * length gives "500-", and position 0 with unset length gives an empty string.
     */
    static String formatRange(DataSpec dataSpec) {
        String out = "";
        if (dataSpec.position != 0 || dataSpec.length != C.INDEX_UNSET) {
            out += dataSpec.position + "-";
            if (dataSpec.length != C.INDEX_UNSET) {
                out += (dataSpec.position + dataSpec.length - 1);
            }
        }
        return out;
    }

    /**
     * Adds " name:value" with a leading space, e.g. " id:7"; a null value or one whose toString is
     * empty adds nothing.
     */
    static void appendField(String name, Object value, StringBuilder out) {
        String valString = value == null ? null : value.toString();
        if (value != null && !valString.isEmpty()) {
            out.append(" ").append(name).append(":").append(valString);
        }
    }

    /**
     * Literal codes 0 to 4 get labels; any other value is "unknown".
     */
    static String getTrackTypeName(int trackType) {
        String trackTypeName;
        switch (trackType) {
            case 0:
                trackTypeName = "video";
                break;
            case 1:
                trackTypeName = "audio";
                break;
            case 2:
                trackTypeName = "text";
                break;
            case 3:
                trackTypeName = "meta-data";
                break;
            case 4:
                trackTypeName = "audio-dts";
                break;
            default:
                trackTypeName = "unknown";
                break;
        }
        return trackTypeName;
    }

    static String describeFormat(Format f) {
        // Formats without a positive width and height describe as an empty string.
        if (f == null || f.width <= 0 || f.height <= 0) {
            return "";
        }
        return f.width + "x" + f.height + " @ " + StringFormatter.formatBitrate(f.bitrate);
    }
}
