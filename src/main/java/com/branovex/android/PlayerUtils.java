/*
 * Holds shared default configuration instances and turns integer codes into readable text. The
 * static fields are built once at class initialisation, first by their own initializers and then
 * by the static block, and every caller shares them. The helper methods depend only on their int
 * argument.
 */
package com.branovex.android;

import android.annotation.SuppressLint;
import android.graphics.Point;

import com.branovex.android.analytics.IntParcelable;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.BufferConfiguration;
import com.branovex.android.player.LiveConfiguration;
import com.branovex.android.player.MediaFormatKey;
import com.branovex.android.player.PlaybackConfig;
import com.branovex.android.player.TrackSelectionParams;

import java.util.UUID;

public class PlayerUtils {
    public static final Point emptyPoint = new Point();
    public static final TrackSelectionParams defaultParams = new TrackSelectionParams.Builder().build();
    public static final Point maxViewport = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    public static final TrackSelectionParams restrictedParams = new TrackSelectionParams.Builder().setForced(false).build();
    public static final UUID primaryUuid;
    /**
     * Not final, so any caller can replace this shared instance, and every later reader sees the
     * replacement.
     */
    public static BufferConfiguration currentPlayer = new BufferConfiguration();
    public static final LiveConfiguration sessionTracker = new LiveConfiguration();
    public static final NetworkConfiguration dataSourceHelper = new NetworkConfiguration();
    public static final PlaybackConfig timeline = new PlaybackConfig();
    public static final MediaFormatKey defaultOptions = new MediaFormatKey.Builder().build();
    /**
     * Silences the Android lint WrongConstant check for the -1 values passed to the builder
     * setters below.
     */
    @SuppressLint({"WrongConstant"})
    public static final MediaFormatKey fixedOptions = new MediaFormatKey.Builder().setLevel(-1).setCount(-1).setMode(-1).build();
    public static final MediaFormatKey defaultOptionsAlias;
    public static final IntParcelable defaultTrackInfo;
    public static final IntParcelable nullTrack;
    public static final UUID secondaryUuid;

    /**
     * Builds a label from a bit mask: the raw number first, then one bracketed tag for each
     * recognised bit. Tags follow the order of the checks, not bit order, so 76 (64 | 8 | 4) gives
     * "Reason [76] [Exceed max viewport pixels] [HD not permitted] [Bitrate is not allowed]". Bit
     * 1 and bits above 1024 add no tag, so 0 gives just "Reason [0]".
     */
    public static String restrictionsToString(int restrictions) {
        String desc = "Reason [" + restrictions + "]";
        if ((restrictions & 2) == 2) {
            desc = desc + " [Blacklisted]";
        }

        if ((restrictions & 8) == 8) {
            desc = desc + " [Exceed max viewport pixels]";
        }

        if ((restrictions & 4) == 4) {
            desc = desc + " [HD not permitted]";
        }

        if ((restrictions & 16) == 16) {
            desc = desc + " [No codec]";
        }

        if ((restrictions & 64) == 64) {
            desc = desc + " [Bitrate is not allowed]";
        }

        if ((restrictions & 32) == 32) {
            desc = desc + " [Framerate is not allowed]";
        }

        if ((restrictions & 256) == 256) {
            desc = desc + " [Height is not allowed]";
        }

        if ((restrictions & 128) == 128) {
            desc = desc + " [Width is not allowed]";
        }

        if ((restrictions & 512) == 512) {
            desc = desc + " [Pixels value is not allowed]";
        }

        if ((restrictions & 1024) == 1024) {
            desc = desc + " [Custom filter rule]";
        }

        return desc;
    }

    /**
     * Codes 0 to 4 map to fixed names. Any other value, negatives included, falls through to a
     * label carrying the number, such as "Custom[7]".
     */
    public static String trackTypeToString(int trackType) {
        switch (trackType) {
            case 0:
                return "Video";
            case 1:
                return "Audio";
            case 2:
                return "Text";
            case 3:
                return "Other";
            case 4:
                return "Thumbnail";
            default:
                return "Custom[" + trackType + "]";
        }
    }

    public static String switchReasonToString(int switchReason) {
        switch (switchReason) {
            case 0:
                return "Unspecified";
            case 1:
                return "Initial";
            case 2:
                return "Manual";
            // Codes 3 and 4 share one label, so the text cannot tell them apart.
            case 3:
            case 4:
                return "Adaptive";
            default:
                return "Custom[" + switchReason + "]";
        }
    }

    /**
     * Accepts exactly -1, 0, 1, 2 and 3 and returns silently for them. Any other int, for example
     * 4, throws IllegalArgumentException with the rejected value in the message.
     */
    public static void checkContentType(int contentType) {
        if (contentType != -1
                && contentType != 0
                && contentType != 2
                && contentType != 3
                && contentType != 1) {
            throw new IllegalArgumentException("Unknown content type: '" + contentType + "'. " + "Please use one of SdkConsts.CONTENT_TYPE_UNKNOWN, SdkConsts.CONTENT_TYPE_DASH, SdkConsts.CONTENT_TYPE_HLS, SdkConsts.CONTENT_TYPE_SMOOTHSTREAMING, or SdkConsts.CONTENT_TYPE_MP4");
        }
    }

    static {
        // Built from fixed most and least significant 64-bit halves, as secondaryUuid is below.
        primaryUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        // Static initialisers run in textual order, so defaultOptions is already built here and
        // the alias refers to that same instance.
        defaultOptionsAlias = defaultOptions;
        defaultTrackInfo = new IntParcelable.Builder().setValue(0).build();
        nullTrack = null;
        secondaryUuid = new UUID(-7348484286925749626L, -6083546864340672619L);
    }
}
