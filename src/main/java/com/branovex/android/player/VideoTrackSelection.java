/*
 * Chooses which video track of a group ExoPlayer loads next, using one of four interchangeable
 * strategies picked by the configured method number, optionally wrapped in a trickplay strategy.
 * The constructor seeds currentSelection from a manual format, the strategy's first pick, or both
 * marked manual so that later calls leave it unchanged. ExoPlayer then calls evaluateQueueSize and
 * updateSelectedTrack. When evaluateQueueSize runs the strategy it sets evaluatingQueue, and
 * updateSelectedTrack then reuses that result, steps away from blacklisted tracks and reports the
 * choice to the player's listeners. SelectionContext supplies settings, buffer control and speed
 * from the player or from local defaults, and the factory shares one context among its selections
 * and passes the bandwidth meter from one selection to the next.
 */
package com.branovex.android.player;

import android.os.SystemClock;

import com.branovex.abr.gen.BitrateInfo;
import com.branovex.abr.gen.CommonAbr;
import com.branovex.abr.gen.Configuration;
import com.branovex.abr.gen.State;
import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Extends BaseTrackSelection, which orders the group's formats by descending bitrate, so every
 * strategy here treats index 0 as the highest bitrate and length - 1 as the lowest.
 */
class VideoTrackSelection extends BaseTrackSelection {

    final SelectionContext context;
    /**
     * Index -1 marks "nothing chosen yet"; the constructor checks for a negative index to decide
     * whether the strategy must make the first pick.
     */
    Selection currentSelection = new Selection(-1, 0, "", -1);
    /**
     * Set to true only after evaluateQueueSize has run the strategy. While it stays true,
     * updateSelectedTrack keeps that result instead of asking the strategy again. It is cleared
     * only on evaluateQueueSize's early-return paths.
     */
    private boolean evaluatingQueue = false;
    /**
     * Either the strategy chosen by settings.method or a TrickplayAlgorithm that wraps it; each of
     * these values is fixed once construction ends.
     */
    final Algorithm algorithm;

    private VideoTrackSelection(TrackGroup group, int[] tracks, SelectionContext context, BandwidthMeter bandwidthMeter) {
        super(group, tracks);
        this.context = context;
        Algorithm algorithm = null;
        AbrConfiguration settings = context.getSettings();
        int method = settings.method;

        // Method 1 and any unlisted value give the bandwidth strategy, 2 the iterating one, 3 the
        // flip one and 4 the C-ABR one.
        switch (method) {
            case 1:
            default:
                algorithm = new BandwidthAlgorithm(this, bandwidthMeter);
            break;
            case 2:
                algorithm =  new IteratingAlgorithm(this);
                break;
            case 3:
                algorithm =  new FlipAlgorithm(this);
                break;
            case 4:
                algorithm =  new CabrAlgorithm(this, bandwidthMeter);
                break;

        }
        // With trickplay active the constructor returns here, so neither manualSelection nor
        // keepInitialSelection is applied to the trickplay pick.
        PlaybackConfig trackFormatInfo = context.getTrackFormatInfo();
        if (trackFormatInfo != null) {
            this.algorithm = new TrickplayAlgorithm(this, trackFormatInfo, algorithm);
            this.currentSelection = ((TrickplayAlgorithm)this.algorithm).buildTrickplaySelection();
            return;
        }
        this.algorithm = algorithm;

        // getManualFormatIndex returns -1 when no format matches, which leaves the index negative
        // so the next step falls back to the strategy.
        if (settings.manualSelection != null) {
            this.currentSelection = new Selection(getManualFormatIndex(settings), C.SELECTION_REASON_MANUAL, "", -1);
        }
        if (currentSelection.index < 0) {
            // The first pick runs with zero position and buffer, Long.MIN_VALUE as the clock and
            // no chunk iterators.
            this.currentSelection = algorithm.selectChunk(0, 0, Long.MIN_VALUE, null);
        }
        // Relabelling the pick as MANUAL makes evaluateQueueSize keep the whole queue and makes
        // updateSelectedTrack take its shortcut from then on.
        if (settings.keepInitialSelection) {
            this.currentSelection = this.currentSelection.withReason(C.SELECTION_REASON_MANUAL, "Keep-Initial");
        }
    }

    /**
     * Returns the first track index whose format matches the configured manual format under
     * isSameFormat, or -1 when nothing is configured or nothing matches.
     */
    private int getManualFormatIndex(AbrConfiguration settings) {
        if (settings.manualSelection == null) {
            return -1;
        }
        for (int i = 0; i < this.length; i++) {
            Format format = this.getFormat(i);
            if (VideoTrackSelection.isSameFormat(settings.manualSelection, format)) {
                return i;
            }
        }
        Logger.warn("VideoTrackSelection", "No format matches manual format selection: " + VideoTrackSelection.describeFormat(settings.manualSelection));
        return -1;
    }

    /**
     * Delegates to the strategy; the result is null for the iterating and flip strategies and for
     * a trickplay wrapper without a delegate.
     */
    private BandwidthMeter getBandwidthMeter() {
        return this.algorithm.getBandwidthMeter();
    }

    @Override
    public void onDiscontinuity() {
    }

    /**
     * The strategy hook runs after the base enable, so a strategy can install its meter as the
     * player's delegate each time the selection is enabled.
     */
    @Override
    public void enable() {
        super.enable();
        this.algorithm.onEnable();
    }

    @Override
    public void disable() {
        super.disable();
        this.algorithm.onDisable();
    }

    /**
     * The return value is how many queued chunks to keep; returning queue.size() discards nothing,
     * and returning i discards chunk i and every chunk after it.
     */
    @Override
    public int evaluateQueueSize(long chunkPositionUs, List<? extends MediaChunk> queue) {
        // An empty queue or a manual selection never discards chunks and never runs the strategy
        // here.
        if (queue.isEmpty() || currentSelection.reason == C.SELECTION_REASON_MANUAL) {
            this.evaluatingQueue = false;
            return queue.size();
        }

        AbrConfiguration settings = context.getSettings();
        float speed = this.context.getPlaybackSpeed();
        int queueSize = queue.size();

        // Media buffered ahead - real buffer
        long shiftedTimeAhead = queue.get(queueSize - 1).endTimeUs - chunkPositionUs;
        // Converts buffered media time into wall playout time at the current speed; for example,
        // 10 s of media at speed 2.0 plays out in 5 s.
        long bufferedAheadPlaybackTime = Util.getPlayoutDurationForMediaDuration(shiftedTimeAhead, speed);
        // Below the retention threshold nothing may be discarded, so the strategy is not consulted
        // and updateSelectedTrack will run it itself.
        if (bufferedAheadPlaybackTime < settings.minDurationToRetainAfterDiscardUs) {
            this.evaluatingQueue = false;
            return queueSize;
        }

        // The strategy gets the real buffered playout time and the current elapsed clock, unlike
        // the constructor's first pick.
        currentSelection = algorithm.selectChunk(chunkPositionUs, bufferedAheadPlaybackTime, SystemClock.elapsedRealtime(), null);
        this.evaluatingQueue = true;

        Format currentFormat = getFormat(currentSelection.index);

        // Check if update is required
        boolean update = currentSelection.reason != C.SELECTION_REASON_MANUAL;
        // A strategy may itself return a MANUAL reason; in that case the queue is kept whole.
        if (!update) {
            return queueSize;
        }

        // Walks the queue in order and discards from the first chunk that starts at least the
        // retention time ahead, has a lower bitrate than the new pick, is below 1280x720 with
        // known dimensions and is shorter than the new pick. Example: the new pick is 1280x720,
        // the retention time is 5 s, chunk 0 starts 2 s ahead and chunk 2 starts 8 s ahead, both
        // at 640x360 with lower bitrate; chunk 0 is too close, so the method returns 2 and keeps
        // chunks 0 and 1.
        for (int i = 0; i < queueSize; i++) {
            MediaChunk thisChunk = queue.get(i);

            Format format = thisChunk.trackFormat;
            long timeAhead = thisChunk.startTimeUs - chunkPositionUs;
            long chunkPlayoutDuration = Util.getPlayoutDurationForMediaDuration(timeAhead, speed);
            if (chunkPlayoutDuration >= settings.minDurationToRetainAfterDiscardUs && format.bitrate < currentFormat.bitrate) {
                // If we have a quality increase we penalty abort chunks
                if ( format.height == Format.NO_VALUE || format.height >= 720) {
                    continue;
                }
                // The same exemption applies to unknown width or widths of 1280 or more.
                if (format.width == Format.NO_VALUE || format.width >= 1280) {
                    continue;
                }
                if (format.height >= currentFormat.height) {
                    // Same height -> not need to re-download.
                    continue;
                }
                // Stops at the first qualifying chunk; later chunks are not examined and go with
                // it.
                return i;
            }
        }


        return queueSize;
    }

    @Override
    public int getSelectedIndex() {
        return currentSelection.index;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    @Override
    public int getSelectionReason() {
        return currentSelection.reason;
    }

    /**
     * A negative bitrate means the pick was not based on a measurement, so the configured
     * maxInitialBitrate is shown with an "(Initial)" tag instead.
     */
    private static String describeBitrateSelection(long bitrate, AbrConfiguration settings) {
        String formattedBitrate = null;
        if (bitrate < 0) {
            formattedBitrate = StringFormatter.formatBitrate(settings.maxInitialBitrate) + " (Initial)";
        } else {
            // Scales the stored bitrate by (2 - bandwidthFraction) for display; for example,
            // 2,000,000 with a fraction of 0.8 shows as 2,400,000.
            double effectiveBitrate = bitrate * (1.0 - settings.bandwidthFraction + 1.0);
            formattedBitrate = StringFormatter.format(Locale.ENGLISH, "%s (Effective: %s Fraction: %.2f)", StringFormatter.formatBitrate((long) effectiveBitrate), StringFormatter.formatBitrate(bitrate), settings.bandwidthFraction);
        }
        // Guards only against StringFormatter returning null, so callers always get a non-null
        // string.
        if (formattedBitrate == null) {
            formattedBitrate = "UNKNOWN";
        }
        return formattedBitrate;
    }

    /**
     * Produces "C:current|Min:low|Max:high" with the buffer control's low and high water marks, or
     * only the current duration when there is no buffer control.
     */
    private static String describeBufferState(long bufferedTimeUs, BufferControl loadControl) {
        if (loadControl != null) {
            return String.format("C:%s|Min:%s|Max:%s", StringFormatter.formatDuration(bufferedTimeUs, TimeUnit.MICROSECONDS), StringFormatter.formatDuration(loadControl.getLowWaterMarkUs(), TimeUnit.MICROSECONDS), StringFormatter.formatDuration(loadControl.getHighWaterMarkUs(), TimeUnit.MICROSECONDS));
        } else {
            return String.format("C:%s", StringFormatter.formatDuration(bufferedTimeUs, TimeUnit.MICROSECONDS));
        }
    }

    /**
     * Shows allocated bytes as a percentage of the target buffer size; for example, 6 MB allocated
     * against a 12 MB target gives "50.00%". Returns an empty string without a buffer control or
     * allocator.
     */
    private static String describeAllocator(BufferControl loadControl) {
        String result = null;
        if (loadControl != null && loadControl.getAllocator() != null) {
            int targetBufferSize = loadControl.getTargetBufferSize();
            result = StringFormatter.format(Locale.ENGLISH, "%.2f%% C:%s|T:%s", (double) loadControl.getAllocator().getTotalBytesAllocated() / targetBufferSize * 100.0, StringFormatter.formatBytes(loadControl.getAllocator().getTotalBytesAllocated()), StringFormatter.formatBytes(targetBufferSize));
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Renders width x height, bitrate, codecs and frame rate; a null format gives "Format{null}".
     */
    private static String describeFormat(Format format) {
        if (format == null) {
            return "Format{null}";
        }
        String result = StringFormatter.format(Locale.ENGLISH, "%dx%d @ %s %s %.2f fps", format.width, format.height, StringFormatter.formatBitrate(format.bitrate), format.codecs, format.frameRate);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Writes one debug line whose brackets hold, in order, the reason and its text, the buffer
     * state, allocator use, the bitrate text, the quality increase and decrease durations, index
     * over length, and the selected format.
     */
    private void logSelection(long playbackBuffered) {
        AbrConfiguration settings = context.getSettings();
        BufferControl loadControl = context.getLoadControl();
        Selection s = currentSelection;
        String formattedBitrate = describeBitrateSelection(s.bitrate, settings);

        Logger.debug("VideoTrackSelection", StringFormatter.format(Locale.ENGLISH, "Track selection [T: %s (%s)] [BT: %s] [BM: %s] [BE: %s] [SB: %s/%s] [I: %d/%d] [F: %s]", PlayerUtils.switchReasonToString(s.reason), s.reasonText, describeBufferState(playbackBuffered, loadControl), describeAllocator(loadControl), formattedBitrate, StringFormatter.formatDuration(settings.minDurationForQualityIncreaseUs, TimeUnit.MICROSECONDS), StringFormatter.formatDuration(settings.maxDurationForQualityDecreaseUs, TimeUnit.MICROSECONDS), s.index, length, describeFormat(getSelectedFormat())));
    }

    /**
     * Called by ExoPlayer before each load; it sets currentSelection, steps away from blacklisted
     * tracks, logs the result and notifies the player's listeners.
     */
    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {

        // Shortcut: If manual selection is configured we keep that
        AbrConfiguration settings = context.getSettings();
        // The shortcut applies only while the configuration still asks for a manual or
        // kept-initial pick. If both are cleared later, a MANUAL reason alone no longer blocks the
        // strategy from running.
        if (currentSelection.reason == C.SELECTION_REASON_MANUAL && (settings.manualSelection != null || settings.keepInitialSelection)) {
            logSelection(bufferedDurationUs);

            PlayerController player = context.player;
            if (player != null) {
                // On this path the listeners get the player's own bitrate estimate, because a
                // manual selection carries no measured bitrate.
                long throughput = player.getBitrateEstimate();
                PlayerListeners listeners = player.getEventDispatcher();
                listeners.notifyQualityChanged(player, currentSelection.index, currentSelection.reason, "Manual Selection", bufferedDurationUs, throughput);
            }
            return;
        }

        long nowMs = SystemClock.elapsedRealtime();
        // Reuses the selection evaluateQueueSize produced instead of running the strategy a second
        // time.
        if (!evaluatingQueue) {
            currentSelection = algorithm.selectChunk(playbackPositionUs, bufferedDurationUs, nowMs, mediaChunkIterators);
        }

        // Searches first from the chosen index toward 0, that is toward higher bitrates, for a
        // track that is not blacklisted. Only if all of those are blacklisted does it search from
        // the chosen index toward the lowest bitrate. Example with four tracks: if 2 and 1 are
        // blacklisted and 0 is not, it picks 0; if 0 to 2 are blacklisted, it picks 3.
        if (isBlacklisted(currentSelection.index, nowMs)) {
            int search = currentSelection.index;
            while (search >= 0 && isBlacklisted(search, nowMs)) {
                search--;
            }
            if (search < 0) {
                search = currentSelection.index;
                while (search < length() && isBlacklisted(search, nowMs)) {
                    search++;
                }
            }
            // withIndex keeps the strategy's reason and bitrate and replaces only the index and
            // the reason text.
            String reason = "Current selection blacklisted switch from " + currentSelection.index + " to " + search;
            currentSelection = currentSelection.withIndex(search, reason);
        }

        logSelection(bufferedDurationUs);
        PlayerController player = this.context.player;
        if (player == null) {
            return;
        }
        PlayerListeners listeners = player.getEventDispatcher();
        // A negative bitrate means no measurement was behind the pick, so the listeners receive
        // maxInitialBitrate instead.
        listeners.notifyQualityChanged(player, currentSelection.index, currentSelection.reason, currentSelection.reasonText, bufferedDurationUs, currentSelection.bitrate < 0 ? settings.maxInitialBitrate : currentSelection.bitrate);
    }

    /**
     * Compares width, height, bitrate, codecs and frame rate only; other Format fields are
     * ignored, and the frame rate must match exactly as a float.
     */
    static boolean isSameFormat(Format a, Format b) {
        return a.width == b.width && a.height == b.height && a.bitrate == b.bitrate && Util.areEqual(a.codecs, b.codecs) && a.frameRate == b.frameRate;
    }

    /**
     * Returns false whenever the current reason is not MANUAL. When it is MANUAL, it compares a
     * non-null MANUAL newFormat with the selected format by equality, and returns true in every
     * other case.
     */
    boolean isFormatChanged(Format newFormat, int newReason) {
        if (this.getSelectionReason() != C.SELECTION_REASON_MANUAL) {
            return false;
        }
        if (newFormat != null && newReason == C.SELECTION_REASON_MANUAL) {
            return !Util.areEqual(newFormat, this.getSelectedFormat());
        }
        return true;
    }

    /**
     * Reads settings, buffer configuration, buffer control and speed from the player on every
     * call, so changes to the player's configuration take effect on the next call. Local defaults
     * are used only when there is no player.
     */
    static class SelectionContext {
        private final PlayerController player;
        final Renderer renderer;
        private final BufferControl loadControl;
        private final AbrConfiguration defaultSettings;
        private final BufferConfiguration defaultQueue;

        private SelectionContext(PlayerController player, Renderer renderer) {
            this.player = player;
            this.renderer = renderer;
            BufferControl loadControl = null;
            AbrConfiguration defaultSettings = null;
            BufferConfiguration defaultQueue = null;
            // The fallback objects are built only without a player; with a player these fields
            // stay null and the getters never read them.
            if (player == null) {
                loadControl = new BufferControl(new BufferConfiguration());
                defaultSettings = new AbrConfiguration.AbrConfigurationBuilder().build();
                defaultQueue = new BufferConfiguration.Builder().build();
            }
            this.defaultSettings = defaultSettings;
            this.loadControl = loadControl;
            this.defaultQueue = defaultQueue;
        }

        AbrConfiguration getSettings() {
            return player != null ? player.getAbrConfig() : defaultSettings;
        }

        BufferConfiguration getQueue() {
            return player != null ? player.getBufferConfig() : defaultQueue;
        }

        BufferControl getLoadControl() {
            return player != null ? player.getLoadControl() : loadControl;
        }

        /**
         * Without a player, playback is assumed to run at normal speed.
         */
        float getPlaybackSpeed() {
            return player != null ? player.getPlaybackSpeed() : 1;
        }

        /**
         * Non-null only when a player exists and reports trickplay as enabled; the constructor
         * uses this to decide whether to wrap the strategy.
         */
        PlaybackConfig getTrackFormatInfo() {
            if (player == null) {
                return null;
            }
            return player.isTrickplayEnabled() ? player.getTrickplayConfig() : null;
        }
    }

    /**
     * Immutable result of one decision: the track index, ExoPlayer's selection reason, a text for
     * logs and listeners, and the bitrate the decision was based on, where -1 means no
     * measurement.
     */
    static class Selection {
        final int index;
        final int reason;
        final String reasonText;
        final long bitrate;

        private Selection(int index, int reason, String reasonText, long bitrate) {
            this.index = index;
            this.reason = reason;
            this.reasonText = reasonText;
            this.bitrate = bitrate;
        }

        /**
         * Keeps the index and bitrate; used to relabel a pick, for example as MANUAL.
         */
        Selection withReason(int reason, String reasonText) {
            return new Selection(index, reason, reasonText, bitrate);
        }

        /**
         * Keeps the reason and bitrate; used when a blacklisted track is replaced.
         */
        Selection withIndex(int index, String reasonText) {
            return new Selection(index, reason, reasonText, bitrate);
        }
    }

    /**
     * Inner class, so strategies can read the outer selection's length, getFormat, context and
     * currentSelection directly. selectChunk must return an index in the SDK's highest-first
     * order, and the enable and disable hooks default to doing nothing.
     */
    abstract class Algorithm {

        VideoTrackSelection owner;

        Algorithm(VideoTrackSelection owner) {
            this.owner = owner;
        }

        abstract Selection selectChunk(long chunkPositionUs, long bufferedTimeUs, long nowMs, MediaChunkIterator[] iterators);

        void onDisable() {

        }

        /**
         * Returns true when the chunk being loaded should be abandoned; only the C-ABR strategy
         * can answer true.
         */
        abstract boolean shouldAbort(long chunkPositionUs, long bufferedTimeUs, long nowMs);

        void onEnable() {

        }

        BandwidthMeter getBandwidthMeter() {
            return null;
        }
    }

    /**
     * Picks the highest track whose speed-scaled bitrate fits within a fraction of the measured
     * throughput. A buffer-based rule holds back switches the buffer does not justify.
     */
    private class BandwidthAlgorithm extends Algorithm {

        private final BandwidthMeter bandwidthMeter;

        BandwidthAlgorithm(VideoTrackSelection selection, BandwidthMeter bandwidthMeter) {
            super(selection);
            // Prefers the meter already installed as the player's delegate, so it reuses the meter
            // that an earlier instance enabled. Otherwise it builds a DefaultBandwidthMeter unless
            // it was given one.
            if (context.player != null && context.player.getBandwidthMeter().getDelegate() != null) {
                this.bandwidthMeter = context.player.getBandwidthMeter().getDelegate();
            } else if (!(bandwidthMeter instanceof DefaultBandwidthMeter)) {
                // The initial estimate is maxInitialBitrate, and selectChunk treats an estimate
                // equal to that value as "no measurement yet".
                bandwidthMeter = new DefaultBandwidthMeter.Builder(PlayerSDK.getContext())
                        .setSlidingWindowMaxWeight(context.getSettings().percentileWeight)
                        .setInitialBitrateEstimate(context.getSettings().maxInitialBitrate).build();
                this.bandwidthMeter = bandwidthMeter;
            } else {
                this.bandwidthMeter = bandwidthMeter;
            }
        }

        @Override
        public Selection selectChunk(long chunkPositionUs, long bufferedTimeUs, long nowMs, MediaChunkIterator[] iterators) {
            int currentIndex = currentSelection.index;
            int index = 0;
            final AbrConfiguration settings = owner.context.getSettings();
            long throughput = bandwidthMeter.getBitrateEstimate();
            // Any estimate exactly equal to maxInitialBitrate counts as unmeasured, including a
            // real measurement that happens to match it.
            boolean throughputIsEstimate = throughput == settings.maxInitialBitrate;
            // For example, a throughput of 5,000,000 with a fraction of 0.75 gives an effective
            // bandwidth of 3,750,000; while unmeasured, the initial bitrate is used unscaled.
            long effectiveBandwidth = throughputIsEstimate ? settings.maxInitialBitrate : (long) (throughput * settings.bandwidthFraction);

            // Initial selection configured by the user
            if (throughputIsEstimate || settings.keepInitialSelection) {
                // -1000 selects the lowest format and -2000 the highest. A non-negative value below
                // length is used directly as an index. Any other value falls through to the
                // bandwidth rule.
                int userIndex = settings.initialTrackSelection;
                if (userIndex == -1000) {
                    return new Selection(length - 1, C.SELECTION_REASON_INITIAL, "Manual initial Lowest Quality", -1);
                } else if (userIndex == -2000) {
                    return new Selection(0, C.SELECTION_REASON_INITIAL, "Manual initial Highest Quality", -1);
                } else if (userIndex >= 0 && userIndex < length) {
                    return new Selection(userIndex, C.SELECTION_REASON_INITIAL, "Manual initial Index " + settings.initialTrackSelection, -1);
                }
            }

            // Find highest possible format
            float playbackSpeed = context.getPlaybackSpeed();
            // Scans from the highest bitrate down and stops at the first track that fits; if none
            // fits, the loop ends on length - 1, the lowest. Example: bitrates 6M, 3M and 1.5M at
            // speed 1.5 with 3.75M effective become 9M, 4.5M and 2.25M, so index 2 is chosen.
            for (int i = 0; i < length; i++) {
                index = i;
                Format format = getFormat(i);
                long formatBitrate =  Math.round(playbackSpeed * format.bitrate);
                if (formatBitrate <= effectiveBandwidth) {
                    break;
                }
            }

            // Only applies once a track has been chosen; the constructor's first call sees index
            // -1 and skips it.
            if (currentIndex >= 0) {
                // See if we need up or downgrade
                Format currentFormat = getFormat(currentIndex);
                Format selectedFormat = getFormat(index);
                if (selectedFormat.bitrate > currentFormat.bitrate && bufferedTimeUs < settings.minDurationForQualityIncreaseUs) {
                    // We are trying to increase quality but have not enough in the buffer to do so
                    return new Selection(currentIndex, C.SELECTION_REASON_ADAPTIVE, "Unchanged because Buffer < Min-Duration-For-Quality-Increase", effectiveBandwidth);
                }
                if (selectedFormat.bitrate < currentFormat.bitrate && bufferedTimeUs >= settings.maxDurationForQualityDecreaseUs) {
                    // We are trying to decrease quality but already have a lot in the buffer to do so
                    return new Selection(currentIndex, C.SELECTION_REASON_ADAPTIVE, "Unchanged because Buffer >= Max-Duration-For-Quality-Decrease", effectiveBandwidth);
                }
            }
            // An unmeasured pick reports bitrate -1 and the INITIAL reason, which later makes the
            // log and listeners show maxInitialBitrate.
            return new Selection(index, throughputIsEstimate ? C.SELECTION_REASON_INITIAL : C.SELECTION_REASON_ADAPTIVE, "Bandwidth Based", throughputIsEstimate ? -1L : effectiveBandwidth);
        }

        @Override
        boolean shouldAbort(long chunkPositionUs, long bufferedTimeUs, long nowMs) {
            // This strategy never aborts a load.
            return false;
        }

        @Override
        public void onEnable() {
            // Installs this meter as the delegate of the player's meter, which lets a later
            // BandwidthAlgorithm pick it up in its constructor; a BandwidthMeterWrapper is never
            // installed.
            if (!(bandwidthMeter instanceof BandwidthMeterWrapper) && context.player != null) {
                context.player.getBandwidthMeter().setDelegate(bandwidthMeter);
            }
        }

        @Override
        public void onDisable() {
            // Clears the delegate under the same conditions onEnable uses to set it.
            if (!(bandwidthMeter instanceof BandwidthMeterWrapper) && context.player != null) {
                context.player.getBandwidthMeter().setDelegate(null);
            }
        }

        @Override
        BandwidthMeter getBandwidthMeter() {
            return bandwidthMeter;
        }

    }

    /**
     * Iterates over tracks like a fully drunk monkey
     */
    private class IteratingAlgorithm extends Algorithm {

        /**
         * Starts at -1, so the first call wraps to the last track (the lowest); each later call
         * steps one index toward 0 and wraps back to the last track after 0.
         */
        int iterIndex = -1;

        IteratingAlgorithm(VideoTrackSelection selection) {
            super(selection);
        }

        @Override
        public Selection selectChunk(long chunkPositionUs, long bufferedTimeUs, long nowMs, MediaChunkIterator[] iterators) {
            iterIndex--;
            if (iterIndex < 0) {
                iterIndex = tracks.length - 1;
            }
            return new Selection(iterIndex, C.SELECTION_REASON_ADAPTIVE, "Iterating", 0);

        }

        @Override
        boolean shouldAbort(long chunkPositionUs, long bufferedTimeUs, long nowMs) {
            return false;
        }
    }

    /**
     * Will always fetch the highest or lowest quality depending on when it ran last
     */
    private class FlipAlgorithm extends Algorithm {

        /**
         * Starts at -1, so calls alternate between length - 1 (lowest) and 0 (highest) starting
         * with the lowest; with a single track every call returns 0.
         */
        int flipIndex = -1;

        FlipAlgorithm(VideoTrackSelection selection) {
            super(selection);
        }

        @Override
        public Selection selectChunk(long chunkPositionUs, long bufferedTimeUs, long nowMs, MediaChunkIterator[] iterators) {
            flipIndex = (flipIndex == -1 || flipIndex == 0) ? length - 1 : 0;
            return new Selection(flipIndex, C.SELECTION_REASON_ADAPTIVE , "Flip", 0);
        }

        @Override
        boolean shouldAbort(long chunkPositionUs, long bufferedTimeUs, long nowMs) {
            return false;
        }
    }

    /**
     * Wraps the CommonAbr library. A shared State object holds the buffer, timing and switch
     * history, and both selectChunk and shouldAbort update it. An abort decided in shouldAbort is
     * stored and applied by the next selectChunk.
     */
    class CabrAlgorithm extends Algorithm {

        private final PlayerBandwidthMeter cabrMeter;
        long totalTrickplayTimeMs = 0;
        private CommonAbr cabrAlgorithm;
        private long abortSwitchIndex = -1;
        private State cabrSettings = new State();

        CabrAlgorithm(VideoTrackSelection selection, BandwidthMeter delegate) {
            super(selection);
            // Adds formats from the SDK's last index to its first, so the State lists them lowest
            // bitrate first; translateIndex reverses this.
            for (int i = owner.length - 1; i >= 0; i--) {
                Format format = owner.getFormat(i);
                cabrSettings.addFormat(toCabrFormat(format));
            }
            // A PlayerBandwidthMeter passed in is reused; otherwise one is built from the ABR
            // settings with a sample listener tied to this strategy and this selection.
            if (delegate instanceof PlayerBandwidthMeter) {
                cabrMeter = (PlayerBandwidthMeter) delegate;
            } else {

                // Construct it ourselves
                PlayerBandwidthMeter.Builder builder = new PlayerBandwidthMeter.Builder();
                builder.setDefaultBitrateEstimate(context.getSettings().maxInitialBitrate);
                builder.setEstimateFraction(context.getSettings().bandwidthFraction);
                builder.setPercentileWeight(context.getSettings().percentileWeight);
                builder.setPercentile(context.getSettings().percentile);
                builder.setMaxBufferBytes(context.getSettings().bytesThreshold);
                builder.setMinBufferBytes(context.getSettings().timeThresholdMs);
                builder.setMinSampledBytes(context.getSettings().minSampledBytes);
                builder.setPlayer(context.player);

                builder.setSampleListener(new BufferingCancelListener(this, VideoTrackSelection.this));

                cabrMeter = builder.build();

            }

            // Every library parameter is passed as a string, and the buffer durations are
            // converted from microseconds to milliseconds first.
            this.cabrAlgorithm = new CommonAbr();
            Configuration attributes = new Configuration();
            AbrConfiguration settings = context.getSettings();
            String minBuffer = String.valueOf(TimeUtils.usToMs(settings.minDurationForQualityIncreaseUs));
            attributes.put("minDurationQualityIncreaseMs", minBuffer);
            String maxBuffer = String.valueOf(TimeUtils.usToMs(settings.maxDurationForQualityDecreaseUs));
            attributes.put("maxDurationQualityDecreaseMs", maxBuffer);
            attributes.put("abortedDownloadPenalty", "0.2");
            attributes.put("abortedDownloadRecovery", "0.05");

            // The buffer degradation penalty
            attributes.put("bufferDegradationPenalty", String.valueOf(settings.degradationPenalty));

            attributes.put("bufferDegradationRecovery", String.valueOf(settings.degradationRecovery));

            attributes.put("bufferDegradationSampleSize", String.valueOf(settings.minDegradationSamples));

            attributes.put("bufferDegregationSlope", "-0.05");

            attributes.put("bandwidthFractionWhenBelowMinDuration", "1.0");

            attributes.put("permitMultipleAborts", "false");

            // If the library refuses the configuration, cabrAlgorithm stays null. selectChunk then
            // always returns index 0 with an UNKNOWN reason, and shouldAbort keeps the current
            // index.
            if (!cabrAlgorithm.create("NBA", attributes)) {
                Logger.error("VideoTrackSelection", "Can't create common NBA algorithm, the ABR will not work");
                cabrAlgorithm = null;
            }
        }

        /**
         * Maps a C-ABR index (lowest first) to an SDK index (highest first); with four tracks, 0
         * maps to 3 and 3 maps to 0. A negative index maps to length - 1, and one at or above
         * length maps to 0.
         */
        private int translateIndex(long cabrIndex) {
            if (cabrIndex < 0 ) {
                Logger.warn("VideoTrackSelection", "Can not translate index " + cabrIndex + " to format. Using highest quality index " + (owner.length-1));
                return owner.length-1;
            }
            if (cabrIndex >= owner.length) {
                Logger.warn("VideoTrackSelection", "Can not translate index " + cabrIndex + " to format. Using lowest quality index " + (0));
                return 0;
            }
            // The SDK orders from highest to lowest, C-ABR is the other way round.
            return owner.length-1 - (int)cabrIndex;
        }

        /**
         * Only bitrate, height and width are copied into the library's format.
         */
        private com.branovex.abr.gen.Format toCabrFormat(Format format) {
            com.branovex.abr.gen.Format format2 = new com.branovex.abr.gen.Format();
            format2.setBitrate(format.bitrate);
            format2.setHeight(format.height);
            format2.setWidth(format.width);
            return format2;
        }

        @Override
        Selection selectChunk(long chunkPositionUs, long bufferedTimeUs, long nowMs, MediaChunkIterator[] iterators) {
            // Calculate the NBA-CABR algorithm
            if (cabrAlgorithm == null) {
                return new Selection(0, C.SELECTION_REASON_UNKNOWN, "No C-ABR library loaded", -1);
            }

            BitrateInfo bitrateInfo = cabrMeter.getEstimateBitrateInfo();

            // Any negative userIndex other than -1000 or -2000 falls through to the normal
            // evaluation. A valid index is stored in C-ABR order as length - 1 - userIndex; with
            // five tracks, SDK index 1 becomes C-ABR 3. An index that is too large selects the
            // lowest track in both orders.
            if (bitrateInfo.isDefault() || context.getSettings().keepInitialSelection) {
                // Initial selection configured by the user
                synchronized (this) {
                    int userIndex = context.getSettings().initialTrackSelection;
                    if (userIndex == -1000) {
                        this.cabrSettings.setCurrentBitrateIdx(0);
                        return new Selection(owner.length - 1, C.SELECTION_REASON_INITIAL, "Manual initial Lowest Quality", -1);
                    } else if (userIndex == -2000) {
                        this.cabrSettings.setCurrentBitrateIdx(owner.length - 1);
                        return new Selection(0, C.SELECTION_REASON_INITIAL, "Manual initial Highest Quality", -1);
                    } else if (userIndex >= 0) {
                        if (userIndex < owner.length) {
                            this.cabrSettings.setCurrentBitrateIdx(-1 - userIndex + owner.length);
                        } else {
                            Logger.warn("VideoTrackSelection", "Can not translate initial track selection " + userIndex + " to valid format. Using index 0 for internal selection");
                            this.cabrSettings.setCurrentBitrateIdx(0);
                        }
                        return new Selection(userIndex < owner.length ? userIndex : owner.length - 1, C.SELECTION_REASON_INITIAL, "Manual initial Index " + userIndex, -1);
                    }
                }
            }

            long longEstimate = bitrateInfo.getBitrate();

            // Applies a switch decided in shouldAbort exactly once: the switch is counted if the
            // index changes, the pending value is cleared, evaluate is skipped, and the reason
            // value 10100 is used only on this path.
            if (abortSwitchIndex >= 0) {
                synchronized (this) {
                    long toIndex = abortSwitchIndex;
                    if (toIndex != this.cabrSettings.getCurrentBitrateIdx()) {
                        this.cabrSettings.setQualitySwitchCount(this.cabrSettings.getQualitySwitchCount() + 1);
                    }
                    this.cabrSettings.setPreviousBitrateIdx(this.cabrSettings.getCurrentBitrateIdx());
                    this.cabrSettings.setCurrentBitrateIdx((int) toIndex);
                    abortSwitchIndex = -1;
                    return new Selection(translateIndex(toIndex), 10100, "C-ABR " + this.cabrSettings.getTriggerReason(), longEstimate);
                }
            }

            // Takes the chunk length from the first iterator that advances to a chunk with valid
            // times, converting microseconds to milliseconds; for example, 0 to 2,000,000 gives
            // 2,000. If none qualifies, the previous value is kept.
            if (iterators != null) {
                for (MediaChunkIterator iterator : iterators) {
                    if (iterator != null && iterator.next()) {
                        long startTime = iterator.getChunkStartTimeUs();
                        long endTime = iterator.getChunkEndTimeUs();
                        if (startTime >= 0 && endTime >= 0) {
                            totalTrickplayTimeMs = (endTime - startTime) / 1000;
                            break;
                        }

                    }
                }
            }

            // Synchronised on this strategy because shouldAbort updates the same State under the
            // same lock.
            synchronized (this) {
                boolean seeking = false;
                long availableDurationMs = 0;
                PlayerController player = owner.context.player;
                boolean playing = true;
                boolean stallDetected = false;
                if (player != null) {
                    seeking = player.isSeeking();
                    availableDurationMs = player.getContentDurationUs() / 1000;
                    // A Buffering state counts as a stall, and only the Pausing and Playing states
                    // count as playing. Without a player, playing stays true and no stall is
                    // assumed.
                    stallDetected = player.getPlaybackState() == PlayerController.PlaybackState.Buffering;
                    playing = (player.getPlaybackState() == PlayerController.PlaybackState.Pausing) || (player.getPlaybackState() == PlayerController.PlaybackState.Playing);
                }

                // Init correct values
                this.cabrSettings.setSeeking(seeking);
                this.cabrSettings.setPlaybackSpeed(owner.context.getPlaybackSpeed());
                this.cabrSettings.setMaxBufferSizeMs(owner.context.getQueue().highMediaTimeMs);
                this.cabrSettings.setSeekRangeEndMs(availableDurationMs);
                this.cabrSettings.setSafeBufferSizeMs(TimeUtils.usToMs(context.getSettings().safeBufferSizeUs));
                this.cabrSettings.setChunkLengthMs(totalTrickplayTimeMs);
                this.cabrSettings.setDownloadTimeFactor(context.getSettings().downloadTimeFactor);
                this.cabrSettings.setNowMs(nowMs);
                this.cabrSettings.setPlayheadMs(TimeUtils.usToMs(chunkPositionUs));
                // The previous buffer size must be saved before the current one is overwritten
                // below.
                this.cabrSettings.setLastBufferSizeMs(this.cabrSettings.getCurrentBufferSizeMs());
                this.cabrSettings.setPlaying(playing);

                if (stallDetected) {
                    // Treat the buffer as empty while stalled
                    this.cabrSettings.setCurrentBufferSizeMs(0L);
                } else {
                    this.cabrSettings.setCurrentBufferSizeMs(TimeUtils.usToMs(bufferedTimeUs));
                }
                this.cabrSettings.setLastSegmentDownloadMs(cabrMeter.getLastTransferTimeMs());

                // Call the algorithm
                long algorithmIndex = cabrAlgorithm.evaluate(this.cabrSettings, cabrMeter);

                // Store state
                if (iterators == null) {
                    // The evaluation counter is reset only on calls without chunk iterators, such
                    // as the constructor's first pick and the call from evaluateQueueSize.
                    this.cabrSettings.setEvaluationCounter(0L);
                }
                this.cabrSettings.setAbortedDownloadCount(0);
                // The switch is counted and the previous index recorded before the new index is
                // stored, so the State always holds the last two decisions.
                if (algorithmIndex != this.cabrSettings.getCurrentBitrateIdx()) {
                    this.cabrSettings.setQualitySwitchCount(this.cabrSettings.getQualitySwitchCount() + 1);
                }
                this.cabrSettings.setPreviousBitrateIdx(this.cabrSettings.getCurrentBitrateIdx());
                this.cabrSettings.setCurrentBitrateIdx((int) algorithmIndex);

                // The reason stays INITIAL and the bitrate -1 while the meter still reports its
                // default estimate.
                int reason = bitrateInfo.isDefault() ? C.SELECTION_REASON_INITIAL : C.SELECTION_REASON_ADAPTIVE;
                return new Selection(translateIndex(algorithmIndex), reason, "C-ABR " + this.cabrSettings.getTriggerReason(), bitrateInfo.isDefault() ? -1 : longEstimate);
            }
        }

        @Override
        boolean shouldAbort(long chunkPositionUs, long bufferedTimeUs, long nowMs) {

            PlayerController player = owner.context.player;
            long timeUsAhead;
            if (player != null) {
                timeUsAhead = player.getBufferedDurationUs();
                // A negative buffered duration from the player ends the check at once with no
                // abort and without changing State.
                if (timeUsAhead < 0) {
                    return false;
                }
            } else {
                timeUsAhead = 0;
            }

            synchronized (this) {
                boolean seeking = false;
                long availableDurationMs = 0;
                if (owner.context.player != null) {
                    seeking = owner.context.player.isSeeking();
                    availableDurationMs = owner.context.player.getContentDurationUs() / 1000;
                }

                // Init correct values
                this.cabrSettings.setSeeking(seeking);
                this.cabrSettings.setPlaybackSpeed(owner.context.getPlaybackSpeed());
                this.cabrSettings.setMaxBufferSizeMs(owner.context.getQueue().highMediaTimeMs);
                this.cabrSettings.setSeekRangeEndMs(availableDurationMs);
                this.cabrSettings.setSafeBufferSizeMs(TimeUtils.usToMs(context.getSettings().safeBufferSizeUs));
                this.cabrSettings.setChunkLengthMs(totalTrickplayTimeMs);
                this.cabrSettings.setDownloadTimeFactor(context.getSettings().downloadTimeFactor);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                this.cabrSettings.setNowMs(elapsedRealtime);
                this.cabrSettings.setLastBufferSizeMs(this.cabrSettings.getCurrentBufferSizeMs());

                if (owner.context.player != null) {
                    this.cabrSettings.setPlayheadMs(TimeUtils.usToMs(owner.context.player.getPositionUs()));
                    this.cabrSettings.setCurrentBufferSizeMs(TimeUtils.usToMs(timeUsAhead));
                }
                this.cabrSettings.setLastSegmentDownloadMs(cabrMeter.getLastTransferTimeMs());

                int currentSelection = this.cabrSettings.getCurrentBitrateIdx();
                long algorithmIndex = currentSelection;
                if (cabrAlgorithm != null) {
                    algorithmIndex = cabrAlgorithm.abortDownload(this.cabrSettings, cabrMeter, chunkPositionUs, bufferedTimeUs, nowMs);
                }
                String trigger = this.cabrSettings.getTriggerReason();
                if (algorithmIndex != currentSelection && trigger != null) {
                    Logger.warn("VideoTrackSelection", "Abort download with trigger " + trigger + " buffer " + this.cabrSettings.getCurrentBufferSizeMs() + " local " + timeUsAhead + " Estimate: " + StringFormatter.formatBitrate(cabrMeter.getEstimateBps()));
                    // Stored in C-ABR order; selectChunk translates it when it consumes it.
                    abortSwitchIndex = algorithmIndex;
                    return true;
                } else if (algorithmIndex != currentSelection && trigger == null) {
                    Logger.warn("VideoTrackSelection", "Ignoring abort request without a trigger reason. The abort wanted to switch from " + currentSelection + " to " + algorithmIndex);
                }
            }

            // Any outcome other than an accepted abort clears a pending switch, including one left
            // from an earlier call.
            abortSwitchIndex = -1;
            return false;
        }

        @Override
        public void onEnable() {
            // Unlike the bandwidth strategy, this installs its meter whenever a player exists,
            // whatever the meter's type.
            if (owner.context.player != null) {
                owner.context.player.getBandwidthMeter().setDelegate(cabrMeter);
            }
        }

        @Override
        public void onDisable() {
            if (owner.context.player != null) {
                owner.context.player.getBandwidthMeter().setDelegate(null);
            }
        }

        @Override
        BandwidthMeter getBandwidthMeter() {
            return cabrMeter;
        }
    }

    /**
     * Either returns one fixed track for the whole session or forwards every call to the normal
     * strategy, depending on the trickplay configuration.
     */
    private class TrickplayAlgorithm extends Algorithm {

        private final PlaybackConfig trackFormatInfo;
        private Algorithm delegate;
        private Selection trickplaySelection;

        TrickplayAlgorithm(VideoTrackSelection selection, PlaybackConfig trackFormatInfo, Algorithm algorithm) {
            super(selection);
            this.trackFormatInfo = trackFormatInfo;

            // A start position of 0 or Integer.MAX_VALUE, or a given source format, means a fixed
            // pick; any other start position hands control to the wrapped strategy.
            if ( (trackFormatInfo.startPosition == 0 || trackFormatInfo.startPosition == Integer.MAX_VALUE) || trackFormatInfo.source != null) {
                // Determine lowest or highest bitrate
                this.delegate = null;
                // Build later
            } else {
                this.delegate = algorithm;
            }

        }

        @Override
        Selection selectChunk(long chunkPositionUs, long bufferedTimeUs, long nowMs, MediaChunkIterator[] iterators) {
            // The fixed pick is built once and reused; the constructor has normally built it
            // already through buildTrickplaySelection.
            if (delegate == null) {
                // Keep static configuration
                if (trickplaySelection == null) {
                    trickplaySelection = buildTrickplaySelection();
                }
                return trickplaySelection;
            } else {
                return delegate.selectChunk(chunkPositionUs, bufferedTimeUs, nowMs, iterators);
            }
        }

        @Override
        void onDisable() {
            if (delegate != null) {
                delegate.onDisable();
            }
        }

        @Override
        boolean shouldAbort(long chunkPositionUs, long bufferedTimeUs, long nowMs) {
            if (delegate != null) {
                return delegate.shouldAbort(chunkPositionUs, bufferedTimeUs, nowMs);
            }
            return false;
        }

        @Override
        void onEnable() {
            if (delegate != null) {
                delegate.onEnable();
            }
        }

        @Override
        BandwidthMeter getBandwidthMeter() {
            // A fixed pick has no meter, so the factory passes null on to its next selection.
            return delegate == null ? null : delegate.getBandwidthMeter();
        }

        /**
         * A matching source format wins. Otherwise 0 selects the lowest track, Integer.MAX_VALUE
         * the highest, and any other value the highest track whose bitrate is at or below it.
         * Example: with 6M, 3M and 1.5M and a value of 2,000,000 this gives index 2; if no track
         * qualifies it gives the lowest.
         */
        Selection buildTrickplaySelection() {
            int size = length();
            int index = -1;
            if (this.trackFormatInfo.source != null) {
                Format format = trackFormatInfo.source.toFormat();
                for (int i = 0; i < size; i++) {
                    if (VideoTrackSelection.isSameFormat(format, getFormat(i))) {
                        index = i;
                        break;
                    }
                }
            }
            if (index != -1) {
                // There is already a selection index
            } else if (this.trackFormatInfo.startPosition == 0) {
                // Load lowest bitrate
                index = size-1;
            } else if (this.trackFormatInfo.startPosition == Integer.MAX_VALUE) {
                // Load highest bitrate
                index = 0;
            } else {
                // Load closest to given value
                index = size-1;
                for (int i = 0; i < size; i++) {
                    if (getFormat(i).bitrate <= trackFormatInfo.startPosition) {
                        index = i;
                        break;
                    }
                }
            }

            // The result is cached as well as returned, so a later selectChunk does not rebuild
            // it.
            trickplaySelection = new Selection(index, C.SELECTION_REASON_TRICK_PLAY, "Trickplay selection", -1);
            return trickplaySelection;
        }

    }
    /**
     * All selections built by one factory share the same SelectionContext and therefore the same
     * player and renderer.
     */
    public static final class VideoTrackSelectionFactory implements TrackSelection.Factory {

        private final SelectionContext context;
        private BandwidthMeter bandwidthMeter;

        /**
         * Without a player, selections run on the context's locally built default settings.
         */
        VideoTrackSelectionFactory() {
            this(null, null);
        }

        VideoTrackSelectionFactory(PlayerController player, Renderer renderer) {
            super();
            this.context = new SelectionContext(player, renderer);
        }

        /**
         * Remembers the last non-null meter, then replaces it with the meter the new selection's
         * strategy uses. That meter may be null, and the next call passes it on unless it is given
         * one.
         */
        TrackSelection createSelection(TrackGroup group, final BandwidthMeter bandwidthMeter, int... tracks) {
            if (bandwidthMeter != null) {
                this.bandwidthMeter = bandwidthMeter;
            }
            VideoTrackSelection videoTrackSelection = new VideoTrackSelection(group, tracks, this.context, this.bandwidthMeter);
            this.bandwidthMeter = videoTrackSelection.getBandwidthMeter();
            return videoTrackSelection;
        }

        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return createSelection(group, null, tracks);
        }

        @Override
        public TrackSelection[] createTrackSelections(TrackSelection.Definition[] definitions, BandwidthMeter bandwidthMeter) {
            return TrackSelectionUtil.createTrackSelectionsForDefinitions(
                    definitions, new BandwidthAdaptiveTrackSelectionFactory(this, bandwidthMeter));
        }

    }

}
