/*
 * Attaches debug logging to one player, covering downloads, video decoder events, period changes
 * and HTTP traffic, each switched on by flags of the DebugPlugin config. The constructor registers
 * the listeners on the player at once. When the player is destroyed, a ControllerDestroyer is
 * posted to the main handler to remove them. The nested listeners only read the config and the
 * player, and each formats a log line with FormatUtil and StringFormatter, written through Logger
 * under the "DebugPlugin" tag.
 */
package com.branovex.debug;

import android.os.Bundle;
import android.view.Surface;

import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.MediaLoadEventAdapter;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.android.player.TimelineListener;
import com.branovex.android.player.VideoListener;
import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.concurrent.TimeUnit;

/**
 * The four listener fields are package-visible and final, so ControllerDestroyer can remove
 * exactly the instances registered here.
 */
class DebugPlaybackListener implements PlayerViewFactory.PlayerViewListener {
    final DownloadListener downloadListener;
    final VideoDecoderListener decoderListener;
    final NetworkLogger networkLogger;
    final PeriodListener periodListener;
    private final DebugPlugin config;
    private final PlayerController player;

    DebugPlaybackListener(PlayerController player, DebugPlugin config) {
        this.player = player;
        this.config = config;
        // The download listener and network logger are registered unconditionally; their own
        // callbacks check the config flags, so they may be registered and still log nothing.
        this.downloadListener = new DownloadListener(config, player);
        this.decoderListener = new VideoDecoderListener();
        player.addListener(this.downloadListener);
        this.networkLogger = new NetworkLogger(config);
        player.addRequestModifier(this.networkLogger);
        player.addResponseModifier(this.networkLogger);
        periodListener = new PeriodListener();

        // The decoder listener is registered separately under each interface, so its video
        // callbacks and its playback callbacks are switched on independently.
        if (config.enableDecoderEvents) {
            player.addListener((VideoListener) decoderListener);
        }
        if (config.logDecoderEvents) {
            player.addListener((PlayerEventListener) decoderListener);
        }

        if (config.enableTrackInfo) {
            // Track info only switches the player's bandwidth meter into debug logging; this class
            // logs nothing for it.
            player.getBandwidthMeter().setDebugLogging(true);
        }

        if (config.playerEventLog) {
            player.addListener(periodListener);
        }
    }

    @Override
    public void onPlayerDestroyed(PlayerController controller) {
        controller.getPlayerView();
        // Removal does not happen inside this callback; it runs later on the player's main
        // handler.
        player.getMainHandler().post(new ControllerDestroyer(this, controller));
    }

    /**
     * Each callback returns early when its config flag is off; canceled and completed downloads
     * share logDownloadEnd.
     */
    static class DownloadListener extends MediaLoadEventAdapter {

        private final DebugPlugin config;
        private final PlayerController player;

        public DownloadListener(DebugPlugin config, PlayerController player) {
            this.config = config;
            this.player = player;
        }

        /**
         * Writes the common fields in a fixed order: track and data type names, URI, byte range,
         * size, media time range and format. Size is left out when the spec's length is zero or
         * negative, which in ExoPlayer includes the unset length.
         */
        private static void appendSpecDetails(DataSpec spec, int dataType, int trackType, Format format, long mediaStart, long mediaEnd, StringBuilder sb) {
            sb.append(" Track:").append(FormatUtil.getTrackTypeName(trackType)).append("/").append(FormatUtil.getDataTypeName(dataType));
            FormatUtil.appendField("URI", spec.uri, sb);
            FormatUtil.appendField("Range", FormatUtil.formatRange(spec), sb);
            if (spec.length > 0) {
                FormatUtil.appendField("Size", StringFormatter.formatBytes(spec.length), sb);
            }
            FormatUtil.appendField("Media-Time", FormatUtil.formatTimeRange(mediaStart, mediaEnd), sb);
            FormatUtil.appendField("Format", FormatUtil.describeFormat(format), sb);
        }

        @Override
        public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, int attempt, int maxAttempts) {
            if (!config.logDownloadStart) {
                return;
            }
            StringBuilder log = new StringBuilder("Download started.");
            appendSpecDetails(dataSpec, dataType, trackType, trackFormat, mediaStartTimeMs, mediaEndTimeMs, log);
            Logger.debug("DebugPlugin", log.toString());
        }

        @Override
        public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int attempt, int maxAttempts) {
            if (!config.logDownloadEnd) {
                return;
            }
            StringBuilder log = new StringBuilder("Download canceled.");
            appendSpecDetails(dataSpec, dataType, trackType, trackFormat, mediaStartTimeMs, mediaEndTimeMs, log);
            FormatUtil.appendField("Loaded", StringFormatter.formatBytes(bytesLoaded), log);
            FormatUtil.appendField("Download-Time", FormatUtil.formatTime(loadDurationMs), log);
            // Speed is in bits per second: 2,000,000 bytes over 4000 ms give 16,000,000 bits / 4.0
            // s = 4,000,000. A zero duration divides by 0.0, giving Infinity, which the cast turns
            // into Long.MAX_VALUE.
            FormatUtil.appendField("Speed", StringFormatter.formatBitrate((long) (bytesLoaded * 8 / (loadDurationMs / 1000.0))), log);
            Logger.debug("DebugPlugin", log.toString());
        }

        @Override
        public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
            if (!config.logBufferDiscard) {
                return;
            }
            StringBuilder log = new StringBuilder("Buffer discarded.");

            log.append(" Track:").append(FormatUtil.getTrackTypeName(trackType));
            FormatUtil.appendField("Media-Time", FormatUtil.formatTimeRange(mediaStartTimeMs, mediaEndTimeMs), log);

            long bufferUsAfter = player.getBufferedPositionUs();
            long mediaDurationMs = mediaEndTimeMs - mediaStartTimeMs;
            FormatUtil.appendField("Buffer-Now:", StringFormatter.formatTime(bufferUsAfter, TimeUnit.MICROSECONDS), log);
            // The buffered position is in microseconds while the discarded range is in
            // milliseconds, so it is divided by 1000 first: 30,000,000 us buffered and a discarded
            // range of 10,000 to 14,000 ms give 30,000 - 4,000 = 26,000 ms.
            FormatUtil.appendField("Buffer-After-Discard:", StringFormatter.formatTime((bufferUsAfter / 1000) - mediaDurationMs, TimeUnit.MILLISECONDS), log);
            Logger.debug("DebugPlugin", log.toString());
        }

        @Override
        public void onLoadError(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int attempt, int maxAttempts, HttpResponseIOException exception) {
            if (!config.logDownloadError) {
                return;
            }
            StringBuilder log = new StringBuilder("Download error.");
            appendSpecDetails(dataSpec, dataType, trackType, trackFormat, mediaStartTimeMs, mediaEndTimeMs, log);
            // maxAttempts counts the first try, so retries are one fewer: attempt 2 with
            // maxAttempts 4 prints "2 of 4 [Retries: 3]".
            int retries = maxAttempts - 1;
            FormatUtil.appendField("Attempt", attempt + " of " + maxAttempts + " [Retries: " + retries + "]", log);
            // A null exception still logs the attempt line, just without the HTTP code and
            // message.
            if (exception != null) {
                FormatUtil.appendField("HTTP-Code", exception.getResponseCode(), log);
                FormatUtil.appendField("Error-Message", exception.getMessage(), log);
            }
            Logger.debug("DebugPlugin", log.toString());
        }

        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int attempt, int maxAttempts) {
            if (!config.logDownloadEnd) {
                return;
            }
            StringBuilder log = new StringBuilder("Download completed.");
            appendSpecDetails(dataSpec, dataType, trackType, trackFormat, mediaStartTimeMs, mediaEndTimeMs, log);
            FormatUtil.appendField("Loaded", StringFormatter.formatBytes(bytesLoaded), log);
            FormatUtil.appendField("Download-Time", FormatUtil.formatTime(loadDurationMs), log);
            // Completed loads use the same field order and speed formula as canceled ones.
            FormatUtil.appendField("Speed", StringFormatter.formatBitrate((long) (bytesLoaded * 8 / (loadDurationMs / 1000.0))), log);
            Logger.debug("DebugPlugin", log.toString());
        }
    }

    /**
     * Logs video decoder lifecycle events; the DecoderCounters received on enable are kept so each
     * position change can log them again, and onVideoDisabled drops them.
     */
    static class VideoDecoderListener extends PlaybackEventAdapter implements VideoListener {

        private DecoderCounters decoderCounters;

        private VideoDecoderListener() {
        }

        @Override
        public void onPositionChanged(long positionMs) {
            logCounters();
        }

        void logCounters() {
            // The null check keeps position changes silent before enable and after disable.
            if (decoderCounters != null) {
                Logger.debug("DebugPlugin", "Video Decoder Counters: " + FormatUtil.formatDecoderCounters(decoderCounters));
            }
        }

        @Override
        public void onVideoEnabled(DecoderCounters counters) {
            Logger.debug("DebugPlugin", "Video Decoder Enabled: " + FormatUtil.formatDecoderCounters(counters));
            this.decoderCounters = counters;
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            Logger.debug("DebugPlugin", "Video Decoder Initialized in " + initializationDurationMs + "ms. Decoder: " + decoderName);
        }

        @Override
        public void onVideoInputFormatChanged(Format format) {
            Logger.debug("DebugPlugin", "Video Decoder Input Format Changed: " + FormatUtil.describeFormat(format));
        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {
            Logger.debug("DebugPlugin", "Video Decoder Dropped Frames: " + count + " in " + elapsedMs + "ms");
        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {
            Logger.debug("DebugPlugin", "Video Decoder Disabled: " + FormatUtil.formatDecoderCounters(counters));
            this.decoderCounters = null;
        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
            Logger.debug("DebugPlugin", "Video Decoder Rendered First Frame");
        }
    }

    /**
     * Logs each period change; timeline changes are ignored.
     */
    final static class PeriodListener implements TimelineListener {
        private PeriodListener() {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        @Override
        public void onPeriodChanged(Timeline.Period period) {
            // A null period means there is no further period. Otherwise id "p1" with durationUs
            // 5,000,000 gives "Period change to: id = p1 duration = 5000000 us"; a null id prints
            // "null" and C.TIME_UNSET prints "undefined".
            String message = "No more periods to play";
            if (period != null) {
                message = "Period change to: id = " + (period.id != null ? period.id.toString() : null)
                        + " duration = " + (period.durationUs != C.TIME_UNSET ? period.durationUs : "undefined")
                        + " us";
            }
            Logger.debug("DebugPlugin", message);
        }
    }

    @Override
    public Class id() {
        return DebugPlaybackListener.class;
    }

    @Override
    public void onRestoreState(PlayerController player, Bundle bundle) {
        Logger.info("DebugPlugin", "Player controller open bundle");
        // Bundle contents, nested bundles included, are dumped only when logBundles is set; the
        // info line is written either way.
        if (config.logBundles) {
            DebugPlugin.logBundle("Open Bundle", bundle);
        }
    }

    /**
     * Configuring a media item is only noted; the item config itself is not logged.
     */
    @Override
    public void onPlaybackConfigured(PlayerController playbackController, MediaItemConfig mediaItemConfig) {
        Logger.info("DebugPlugin", "Player controller open playback state");
    }
}
