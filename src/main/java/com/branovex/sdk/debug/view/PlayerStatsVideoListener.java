/*
 * Feeds video decoder and format events into the stats fragment. Decoder initialization shows the
 * codec name and its init time. Each input format that differs from fragment.currentFormat counts
 * as a rendition change, is compared by bitrate with the previous format, and starts a new
 * StateTimer for its bitrate.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.player.VideoEventAdapter;
import com.branovex.utils.StringFormatter;
import com.google.android.exoplayer2.Format;

import java.util.Locale;

class PlayerStatsVideoListener extends VideoEventAdapter {

    final PlayerStatsFragment fragment;

    PlayerStatsVideoListener(PlayerStatsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        fragment.setMetric("Video Codec", decoderName);
        fragment.setMetric("Codec Init Time", StringFormatter.formatDuration(initializationDurationMs, false, true));
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        if (format.equals(fragment.currentFormat)) {
            return;
        }

        fragment.bufferingEvents++;
        if (fragment.currentFormat != null) {
            if (format.bitrate > fragment.currentFormat.bitrate) {
                fragment.rebufferCount++;
            } else if (format.bitrate < fragment.currentFormat.bitrate) {
                fragment.switchCount++;
            }
        }
        fragment.currentFormat = format;

        // One is subtracted because the first format has no predecessor. Example: formats at 1, 2,
        // then 0.5 Mbps show "2 (1 up / 1 down)".
        final String stats = StringFormatter.format(Locale.ENGLISH, "%d (%d up / %d down)", fragment.bufferingEvents - 1, fragment.rebufferCount, fragment.switchCount);
        if (stats != null) {
            fragment.setMetric("Rendition Switches", stats);
        }

        // lastSwitchTime is set here only while it is 0, so later timers created here receive that
        // same first value.
        if (fragment.lastSwitchTime == 0) {
            fragment.lastSwitchTime = fragment.clock.elapsedRealtime();
        }

        fragment.addStateTimer(fragment.new StateTimer(format.bitrate, fragment.lastSwitchTime));
    }

}
