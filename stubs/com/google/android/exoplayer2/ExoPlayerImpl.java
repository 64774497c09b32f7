// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The player behind {@link ExoPlayerFactory}. It decodes nothing; it drives the pieces it is given
 * as a player does:
 * <ul>
 * <li>on its playback thread it prepares the media source, creates and prepares the media period
 * of the playing position, asks the track selector for a selection with the renderers'
 * capabilities, activates it and enables the renderers with the selected formats (their streams
 * hand out the selected format and no samples);</li>
 * <li>it hands the period the selections in use and, while the load control wants more media
 * buffered, asks the period to load on ({@link MediaPeriod#continueLoading}); the period tells it
 * when a load has ended;</li>
 * <li>it walks IDLE, BUFFERING, READY (once the renderers are ready and the period is buffered or
 * the load control lets playback start), back to BUFFERING when the position reaches the end of
 * what the period has loaded, and ENDED (when the position reaches the end of the last period of
 * a static window);</li>
 * <li>the position moves with the elapsed-realtime clock at the playback speed while playing;
 * seeks move it, also into another period or window; period ends move on to the next period;</li>
 * <li>a period with ads (from an ads source) stops its content at the cue of the next ad not
 * played: that ad's period plays once its media is known (the player buffers till then) for the
 * ad's duration, then the group's next ad or the content from the cue; both ways are ad-insertion
 * discontinuities;</li>
 * <li>listeners are told on the application looper; an operation (prepare, seek) masks the state
 * and position until the playback thread has handled it.</li>
 * </ul>
 */
final class ExoPlayerImpl implements ExoPlayer, PlayerMessage.Sender, TrackSelector.InvalidationListener {

    /** Work interval while playing or buffering, as the real player's. */
    private static final long ACTIVE_INTERVAL_MS = 10;
    /** Work interval while ready and paused. */
    private static final long IDLE_INTERVAL_MS = 1000;
    /** How long release waits for the playback thread. */
    private static final long RELEASE_TIMEOUT_MS = 5000;

    private final Renderer[] renderers;
    private final RendererCapabilities[] rendererCapabilities;
    private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final BandwidthMeter bandwidthMeter;
    private final int playerOptions;
    private final Handler applicationHandler;
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    // Application side: written on the application thread only.

    private volatile boolean playWhenReady;
    private volatile int playbackState = STATE_IDLE;
    private volatile PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private PlaybackParameters reportedParameters = PlaybackParameters.DEFAULT;
    private volatile Timeline timeline = Timeline.EMPTY;
    @Nullable private volatile Object manifest;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    /** Operations (prepare, seek) issued and acknowledged by the playback thread. */
    private int issuedOperations;
    private int acknowledgedOperations;
    private boolean hasPendingSeek;
    private volatile boolean masking;
    private volatile int maskingWindowIndex;
    private volatile int maskingPeriodIndex;
    private volatile long maskingPositionMs;
    private volatile boolean released;

    /** Position facts published by the playback thread; read from any thread. */
    private volatile PositionInfo positionInfo = PositionInfo.UNSET;
    /** When the application paused, or {@link Long#MAX_VALUE}; positions are not moved on past it. */
    private volatile long clockFrozenAtMs = Long.MAX_VALUE;

    // Playback side: written and read on the playback thread only.

    private final Internal internal = new Internal();

    ExoPlayerImpl(Renderer[] renderers, TrackSelector trackSelector, LoadControl loadControl,
            BandwidthMeter bandwidthMeter, Looper looper, int playerOptions) {
        if (renderers.length == 0) {
            throw new IllegalStateException("No renderers");
        }
        this.renderers = renderers;
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        this.bandwidthMeter = bandwidthMeter;
        this.playerOptions = playerOptions;
        this.rendererCapabilities = new RendererCapabilities[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            renderers[i].setIndex(i);
            rendererCapabilities[i] = renderers[i].getCapabilities();
        }
        this.applicationHandler = new Handler(looper != null ? looper
                : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()));
        this.playbackThread = new HandlerThread("ExoPlayerImplInternal:Handler", Process.THREAD_PRIORITY_AUDIO);
        playbackThread.start();
        this.playbackHandler = new Handler(playbackThread.getLooper());
        trackSelector.init(this, bandwidthMeter);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        final long issuedAtMs = SystemClock.elapsedRealtime();
        // Until the playback thread has stopped its clock, the position is read as of the pause.
        clockFrozenAtMs = playWhenReady ? Long.MAX_VALUE : issuedAtMs;
        postInternal(new Runnable() {
            @Override
            public void run() {
                internal.setPlayWhenReady(playWhenReady, issuedAtMs);
            }
        });
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    @Override
    public void seekTo(final int windowIndex, final long positionMs) {
        Timeline current = timeline;
        // A window index outside a non-empty timeline throws IndexOutOfBoundsException here, where
        // the real player throws IllegalSeekPositionException. A seek made while an ad plays is
        // also carried out here: the internal seek releases the ad period and creates content at
        // the target. The real player ignores seekTo while an ad is playing.
        if (windowIndex < 0 || (!current.isEmpty() && windowIndex >= current.getWindowCount())) {
            throw new IndexOutOfBoundsException("Window index " + windowIndex);
        }
        if (released) {
            return;
        }
        issuedOperations++;
        hasPendingSeek = true;
        maskingWindowIndex = windowIndex;
        maskingPositionMs = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        maskingPeriodIndex = current.isEmpty() ? 0
                : resolvePeriodIndex(current, windowIndex, C.msToUs(maskingPositionMs));
        masking = true;
        postInternal(new Runnable() {
            @Override
            public void run() {
                internal.seek(windowIndex, positionMs);
            }
        });
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
    }

    @Override
    public void setPlaybackParameters(@Nullable PlaybackParameters playbackParameters) {
        final PlaybackParameters parameters =
                playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        if (released) {
            return;
        }
        this.playbackParameters = parameters;
        final long issuedAtMs = SystemClock.elapsedRealtime();
        postInternal(new Runnable() {
            @Override
            public void run() {
                internal.setPlaybackParameters(parameters, issuedAtMs);
            }
        });
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(final MediaSource mediaSource, final boolean resetPosition, final boolean resetState) {
        if (released) {
            return;
        }
        issuedOperations++;
        maskingWindowIndex = resetPosition ? 0 : getCurrentWindowIndex();
        maskingPeriodIndex = resetPosition ? 0 : getCurrentPeriodIndex();
        maskingPositionMs = resetPosition ? 0 : getCurrentPosition();
        masking = true;
        if (resetState) {
            boolean hadTimeline = !timeline.isEmpty() || manifest != null;
            boolean hadTracks = !trackGroups.isEmpty();
            timeline = Timeline.EMPTY;
            manifest = null;
            trackGroups = TrackGroupArray.EMPTY;
            trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
            if (hadTimeline) {
                for (EventListener listener : listeners) {
                    listener.onTimelineChanged(Timeline.EMPTY, null, TIMELINE_CHANGE_REASON_RESET);
                }
            }
            if (hadTracks) {
                for (EventListener listener : listeners) {
                    listener.onTracksChanged(trackGroups, trackSelections);
                }
            }
        }
        postInternal(new Runnable() {
            @Override
            public void run() {
                internal.prepare(mediaSource, resetPosition);
            }
        });
        updatePlaybackState(STATE_BUFFERING);
    }

    @Override
    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(this, target, playbackHandler);
    }

    @Override
    public void sendMessage(final PlayerMessage message) {
        // The message runs on the playback thread as soon as that thread reaches the posted task.
        // The real player holds a message that carries a playback position until playback reaches
        // that position.
        if (released || !playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverMessage(message);
            }
        })) {
            message.markAsProcessed(false);
        }
    }

    private void deliverMessage(PlayerMessage message) {
        try {
            message.getTarget().handleMessage(message.getType(), message.getPayload());
            message.markAsProcessed(true);
        } catch (ExoPlaybackException e) {
            message.markAsProcessed(false);
            internal.handleError(e);
        }
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        postInternal(new Runnable() {
            @Override
            public void run() {
                internal.reselectTracks();
            }
        });
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        released = true;
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    internal.release();
                } finally {
                    done.countDown();
                }
            }
        });
        if (posted && playbackThread.getLooper().getThread() != Thread.currentThread()) {
            try {
                done.await(RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        playbackThread.quitSafely();
        applicationHandler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
        masking = false;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    @Nullable
    public Object getCurrentManifest() {
        return manifest;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return masking ? maskingPeriodIndex : positionInfo.periodIndex;
    }

    @Override
    public int getCurrentWindowIndex() {
        return masking ? maskingWindowIndex : positionInfo.windowIndex;
    }

    @Override
    public long getDuration() {
        PositionInfo info = positionInfo;
        return isPlayingAd(info) ? C.usToMs(info.periodDurationUs) : getContentDuration();
    }

    @Override
    public long getContentDuration() {
        Timeline current = timeline;
        int windowIndex = getCurrentWindowIndex();
        if (current.isEmpty() || windowIndex >= current.getWindowCount()) {
            return C.TIME_UNSET;
        }
        return current.getWindow(windowIndex, new Timeline.Window()).getDurationMs();
    }

    @Override
    public long getCurrentPosition() {
        if (masking) {
            return maskingPositionMs;
        }
        PositionInfo info = positionInfo;
        return C.usToMs(info.positionInPeriodUs(readingTimeMs()) + info.periodPositionInWindowUs);
    }

    @Override
    public long getBufferedPosition() {
        if (masking) {
            return maskingPositionMs;
        }
        PositionInfo info = positionInfo;
        long positionUs = info.positionInPeriodUs(readingTimeMs());
        long bufferedUs = info.bufferedPositionUs;
        if (bufferedUs == C.TIME_END_OF_SOURCE) {
            bufferedUs = info.periodDurationUs == C.TIME_UNSET ? positionUs : info.periodDurationUs;
        }
        return C.usToMs(Math.max(bufferedUs, positionUs) + info.periodPositionInWindowUs);
    }

    @Override
    public long getBackBufferedPosition() {
        long positionMs = getCurrentPosition();
        long backBufferMs = C.usToMs(loadControl.getBackBufferDurationUs());
        return Math.max(0, positionMs - Math.max(0, backBufferMs));
    }

    @Override
    public long getPositionInPeriod() {
        if (masking) {
            Timeline current = timeline;
            if (current.isEmpty()) {
                return maskingPositionMs;
            }
            Timeline.Period period = current.getPeriod(maskingPeriodIndex, new Timeline.Period());
            return maskingPositionMs - period.getPositionInWindowMs();
        }
        return C.usToMs(positionInfo.positionInPeriodUs(readingTimeMs()));
    }

    /** The time the published position is read at: now, or when the application paused. */
    private long readingTimeMs() {
        return Math.min(SystemClock.elapsedRealtime(), clockFrozenAtMs);
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        Timeline current = timeline;
        int windowIndex = getCurrentWindowIndex();
        return !current.isEmpty() && windowIndex < current.getWindowCount()
                && current.getWindow(windowIndex, new Timeline.Window()).isDynamic;
    }

    @Override
    public boolean isPlayingAd() {
        return isPlayingAd(positionInfo);
    }

    private boolean isPlayingAd(PositionInfo info) {
        return !masking && info.adGroupIndex != C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        PositionInfo info = positionInfo;
        return isPlayingAd(info) ? info.adGroupIndex : C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        PositionInfo info = positionInfo;
        return isPlayingAd(info) ? info.adIndexInAdGroup : C.INDEX_UNSET;
    }

    @Override
    public long getContentPosition() {
        PositionInfo info = positionInfo;
        return isPlayingAd(info) ? C.usToMs(info.contentPositionUs) : getCurrentPosition();
    }

    /** Runs the task on the playback thread; a runtime failure there ends playback with an error. */
    private void postInternal(final Runnable task) {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                internal.runSafely(task);
            }
        });
    }

    // Application-side updates, posted by the playback thread.

    private void postToApplication(final Runnable runnable) {
        applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    runnable.run();
                }
            }
        });
    }

    private void updatePlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    /** A state update of the playback thread, made after it handled {@code operations} operations. */
    private void onInternalState(int operations, int state) {
        acknowledgedOperations = operations;
        if (acknowledgedOperations != issuedOperations) {
            // Older than an operation the playback thread has not handled yet.
            return;
        }
        boolean seekProcessed = hasPendingSeek;
        hasPendingSeek = false;
        masking = false;
        updatePlaybackState(state);
        if (seekProcessed) {
            for (EventListener listener : listeners) {
                listener.onSeekProcessed();
            }
        }
    }

    private void onInternalTimeline(Timeline newTimeline, @Nullable Object newManifest, int reason) {
        timeline = newTimeline;
        manifest = newManifest;
        if (masking && !newTimeline.isEmpty() && maskingWindowIndex < newTimeline.getWindowCount()) {
            maskingPeriodIndex = resolvePeriodIndex(newTimeline, maskingWindowIndex, C.msToUs(maskingPositionMs));
        }
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(newTimeline, newManifest, reason);
        }
    }

    private void onInternalTracks(TrackGroupArray groups, TrackSelectionArray selections, MediaPeriod period) {
        trackGroups = groups;
        trackSelections = selections;
        for (EventListener listener : listeners) {
            listener.onTracksChanged(groups, selections);
        }
        for (EventListener listener : listeners) {
            listener.onPeriodPrepared(period, selections);
        }
    }

    private void onInternalParameters(PlaybackParameters parameters) {
        if (!reportedParameters.equals(parameters)) {
            reportedParameters = parameters;
            for (EventListener listener : listeners) {
                listener.onPlaybackParametersChanged(parameters);
            }
        }
    }

    private void onInternalDiscontinuity(int reason) {
        if (acknowledgedOperations != issuedOperations) {
            return;
        }
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(reason);
        }
    }

    private void onInternalFullyBuffered() {
        for (EventListener listener : listeners) {
            listener.onFullyBuffered();
        }
    }

    private void onInternalError(ExoPlaybackException error) {
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    /** The period that holds the window position, by the periods' durations. */
    private static int resolvePeriodIndex(Timeline timeline, int windowIndex, long windowPositionUs) {
        return (int) resolvePeriodPosition(timeline, windowIndex, windowPositionUs)[0];
    }

    /**
     * The period index and the position in that period of a window position
     * ({@link C#TIME_UNSET}: the window's default position).
     */
    private static long[] resolvePeriodPosition(Timeline timeline, int windowIndex, long windowPositionUs) {
        Timeline.Window window = timeline.getWindow(windowIndex, new Timeline.Window(), false, 0);
        if (windowPositionUs == C.TIME_UNSET) {
            windowPositionUs = window.defaultPositionUs == C.TIME_UNSET ? 0 : window.defaultPositionUs;
        }
        if (window.durationUs != C.TIME_UNSET) {
            windowPositionUs = Math.min(windowPositionUs, window.durationUs);
        }
        int periodIndex = window.firstPeriodIndex;
        long periodPositionUs = window.positionInFirstPeriodUs + windowPositionUs;
        Timeline.Period period = new Timeline.Period();
        long periodDurationUs = timeline.getPeriod(periodIndex, period).durationUs;
        while (periodDurationUs != C.TIME_UNSET && periodPositionUs >= periodDurationUs
                && periodIndex < window.lastPeriodIndex) {
            periodPositionUs -= periodDurationUs;
            periodIndex++;
            periodDurationUs = timeline.getPeriod(periodIndex, period).durationUs;
        }
        return new long[] {periodIndex, periodPositionUs};
    }

    /** Where the playback thread's position stands, with what is needed to move it on in between. */
    private static final class PositionInfo {

        static final PositionInfo UNSET = new PositionInfo(0, 0, 0, 0, false, 0, 1f, C.TIME_UNSET, 0, null, 0);

        final int windowIndex;
        final int periodIndex;
        /** The start of the period in the window. */
        final long periodPositionInWindowUs;
        final long positionUs;
        final boolean clockRunning;
        final long elapsedRealtimeMs;
        final float speed;
        final long periodDurationUs;
        /** Buffered position in the period, or {@link C#TIME_END_OF_SOURCE} when fully buffered. */
        final long bufferedPositionUs;
        /** The playing ad, or {@link C#INDEX_UNSET} while content plays. */
        final int adGroupIndex;
        final int adIndexInAdGroup;
        /** While an ad plays: the window position of the content it interrupts. */
        final long contentPositionUs;

        PositionInfo(int windowIndex, int periodIndex, long periodPositionInWindowUs, long positionUs,
                boolean clockRunning, long elapsedRealtimeMs, float speed, long periodDurationUs,
                long bufferedPositionUs, @Nullable MediaSource.MediaPeriodId periodId, long contentPositionUs) {
            this.windowIndex = windowIndex;
            this.periodIndex = periodIndex;
            this.periodPositionInWindowUs = periodPositionInWindowUs;
            this.positionUs = positionUs;
            this.clockRunning = clockRunning;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.speed = speed;
            this.periodDurationUs = periodDurationUs;
            this.bufferedPositionUs = bufferedPositionUs;
            this.adGroupIndex = periodId == null ? C.INDEX_UNSET : periodId.adGroupIndex;
            this.adIndexInAdGroup = periodId == null ? C.INDEX_UNSET : periodId.adIndexInAdGroup;
            this.contentPositionUs = contentPositionUs;
        }

        /** The position in the period at the given elapsed realtime. */
        long positionInPeriodUs(long nowMs) {
            // The application side moves the published position on by the elapsed time times the
            // speed, capped at the period duration. For example, 2,000,000 us published at 10,000
            // ms and read at 10,250 ms at speed 2 gives 2,500,000 us. The real player's getters
            // return the position its playback thread last wrote.
            long position = positionUs;
            if (clockRunning && nowMs > elapsedRealtimeMs) {
                position += (long) ((nowMs - elapsedRealtimeMs) * 1000 * speed);
            }
            if (periodDurationUs != C.TIME_UNSET) {
                position = Math.min(position, periodDurationUs);
            }
            return position;
        }
    }

    /** The playing media period, its selection and the streams handed to the renderers. */
    private final class PeriodHolder implements MediaPeriod.Callback {
        final MediaPeriod period;
        final MediaSource.MediaPeriodId id;
        final int windowIndex;
        int periodIndex;
        /** Content: the position it started from, ads before it are not played; an ad: where the content goes on. */
        long contentPositionUs;
        /** Content after an ad: that ad (the ads of its group up to it are not played again). */
        @Nullable MediaSource.MediaPeriodId afterAd;
        boolean prepared;
        boolean released;
        @Nullable TrackSelectorResult selectorResult;
        final SelectionSampleStream[] streams = new SelectionSampleStream[renderers.length];

        PeriodHolder(MediaPeriod period, MediaSource.MediaPeriodId id, int windowIndex, int periodIndex) {
            this.period = period;
            this.id = id;
            this.windowIndex = windowIndex;
            this.periodIndex = periodIndex;
        }

        @Override
        public void onPrepared(final MediaPeriod mediaPeriod) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    internal.onPeriodPrepared(PeriodHolder.this);
                }
            };
            if (Looper.myLooper() == playbackThread.getLooper()) {
                internal.runSafely(task);
            } else {
                postInternal(task);
            }
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    internal.onContinueLoadingRequested(PeriodHolder.this);
                }
            };
            if (Looper.myLooper() == playbackThread.getLooper()) {
                internal.runSafely(task);
            } else {
                postInternal(task);
            }
        }
    }

    /**
     * What a renderer reads: the selected format of its selection (again whenever it changes), no
     * samples, and the end of the stream once the playing position reached the end of the period.
     */
    private static final class SelectionSampleStream implements SampleStream {
        private final TrackSelection selection;
        private final MediaPeriod period;
        @Nullable private Format readFormat;
        private volatile boolean ended;

        SelectionSampleStream(TrackSelection selection, MediaPeriod period) {
            this.selection = selection;
            this.period = period;
        }

        void setEnded(boolean ended) {
            this.ended = ended;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void maybeThrowError() throws IOException {
            period.maybeThrowPrepareError();
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
            Format format = selection.getSelectedFormat();
            if (formatRequired || format != readFormat) {
                readFormat = format;
                formatHolder.format = format;
                return C.RESULT_FORMAT_READ;
            }
            if (ended) {
                buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
                return C.RESULT_BUFFER_READ;
            }
            return C.RESULT_NOTHING_READ;
        }

        @Override
        public int skipData(long positionUs) {
            return 0;
        }

        @Override
        public void cancelLoading() {
            // Nothing is loaded.
        }
    }

    /** The playback thread's side. Every method runs on the playback thread. */
    private final class Internal implements MediaSource.MediaSourceCaller {

        private final Runnable doSomeWork = new Runnable() {
            @Override
            public void run() {
                runSafely(doSomeWorkTask);
            }
        };
        private final Runnable doSomeWorkTask = new Runnable() {
            @Override
            public void run() {
                doSomeWork();
            }
        };

        @Nullable private MediaSource source;
        private Timeline timeline = Timeline.EMPTY;
        private boolean timelineReported;
        private int state = STATE_IDLE;
        private boolean playWhenReady;
        private float speed = 1f;
        @Nullable private PeriodHolder playing;
        private long windowSequenceNumber;
        private int pendingWindowIndex;
        private long pendingWindowPositionUs = C.TIME_UNSET;
        private int handledOperations;
        private boolean rebuffering;
        private boolean fullyBufferedReported;

        // The clock: the position in the playing period.
        private long positionUs;
        private boolean clockRunning;
        private long clockBaseElapsedMs;
        /** The clock's start or last set position: a stop as of an earlier time goes back no further. */
        private long clockFloorMs;

        /** Runs a task; a runtime failure ends playback with an unexpected error, as in the real player. */
        void runSafely(Runnable task) {
            // A runtime failure while the state is IDLE is dropped and no error is reported. The
            // real player reports every runtime failure on its playback thread as an unexpected
            // error and stops.
            try {
                task.run();
            } catch (RuntimeException e) {
                if (state != STATE_IDLE) {
                    handleError(ExoPlaybackException.createForUnexpected(e));
                }
            }
        }

        void prepare(MediaSource mediaSource, boolean resetPosition) {
            if (resetPosition) {
                pendingWindowIndex = 0;
                pendingWindowPositionUs = C.TIME_UNSET;
            } else if (playing != null) {
                pendingWindowIndex = playing.windowIndex;
                pendingWindowPositionUs = currentWindowPositionUs();
            }
            resetInternal(true);
            timeline = Timeline.EMPTY;
            timelineReported = false;
            source = mediaSource;
            state = STATE_BUFFERING;
            loadControl.onPrepared();
            handledOperations++;
            publishState();
            mediaSource.prepareSource(this, bandwidthMeter.getTransferListener());
            scheduleWork(0);
        }

        @Override
        public void onSourceInfoRefreshed(final MediaSource mediaSource, final Timeline newTimeline) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    handleSourceInfoRefreshed(mediaSource, newTimeline);
                }
            };
            if (Looper.myLooper() != playbackThread.getLooper()) {
                postInternal(task);
            } else {
                runSafely(task);
            }
        }

        private void handleSourceInfoRefreshed(MediaSource mediaSource, final Timeline newTimeline) {
            if (mediaSource != source || state == STATE_IDLE) {
                return;
            }
            timeline = newTimeline;
            final int reason = timelineReported ? TIMELINE_CHANGE_REASON_DYNAMIC : TIMELINE_CHANGE_REASON_PREPARED;
            timelineReported = true;
            final Object newManifest = newTimeline.isEmpty() ? null
                    : newTimeline.getWindow(0, new Timeline.Window()).manifest;
            // On a device the application thread takes the new timeline at once, before the period
            // below is prepared and its tracks selected: the getters see it from here on.
            ExoPlayerImpl.this.timeline = newTimeline;
            ExoPlayerImpl.this.manifest = newManifest;
            postToApplication(new Runnable() {
                @Override
                public void run() {
                    onInternalTimeline(newTimeline, newManifest, reason);
                }
            });
            if (newTimeline.isEmpty()) {
                return;
            }
            if (playing == null) {
                int windowIndex = Math.min(pendingWindowIndex, newTimeline.getWindowCount() - 1);
                createPeriod(windowIndex, pendingWindowPositionUs);
            } else {
                int periodIndex = newTimeline.getIndexOfPeriod(playing.id.periodUid);
                if (periodIndex == C.INDEX_UNSET) {
                    // The playing period left the window (e.g. a live window moved on).
                    int windowIndex = Math.min(playing.windowIndex, newTimeline.getWindowCount() - 1);
                    // When the playing period is gone, playback restarts at the default position
                    // of the window at the same index, or of the last window. The real player
                    // looks for the next period after the lost one that is still in the timeline
                    // and plays that period's window from its default position. If there is no
                    // such period, it ends playback.
                    releasePeriod();
                    createPeriod(windowIndex, C.TIME_UNSET);
                    publishDiscontinuity(DISCONTINUITY_REASON_INTERNAL);
                } else {
                    playing.periodIndex = periodIndex;
                    publishPosition();
                }
            }
            scheduleWork(0);
        }

        void seek(int windowIndex, long positionMs) {
            long windowPositionUs = positionMs == C.TIME_UNSET ? C.TIME_UNSET : C.msToUs(Math.max(0, positionMs));
            if (source == null || timeline.isEmpty()) {
                pendingWindowIndex = windowIndex;
                pendingWindowPositionUs = windowPositionUs;
                handledOperations++;
                publishState();
                return;
            }
            long[] periodPosition = resolvePeriodPosition(timeline, windowIndex, windowPositionUs);
            int periodIndex = (int) periodPosition[0];
            long periodPositionUs = periodPosition[1];
            stopRenderers();
            stopClock();
            if (playing != null && playing.prepared && playing.windowIndex == windowIndex
                    && playing.periodIndex == periodIndex && !playing.id.isAd()) {
                long seekedUs = playing.period.seekToUs(periodPositionUs);
                setPosition(seekedUs);
                // Ad groups cued before the seek target stay unplayed, because nextAd only looks
                // at cues at or after contentPositionUs. The real player first plays the last
                // unplayed ad group at or before a seek position.
                playing.contentPositionUs = seekedUs;
                playing.afterAd = null;
                for (int i = 0; i < renderers.length; i++) {
                    SelectionSampleStream stream = playing.streams[i];
                    if (stream != null) {
                        stream.setEnded(false);
                        try {
                            renderers[i].resetPosition(seekedUs);
                        } catch (ExoPlaybackException e) {
                            handleError(e);
                            return;
                        }
                        TrackSelection selection = playing.selectorResult.selections.get(i);
                        if (selection != null) {
                            selection.onDiscontinuity();
                        }
                    }
                }
            } else {
                releasePeriod();
                createPeriod(windowIndex, windowPositionUs);
            }
            fullyBufferedReported = false;
            if (state != STATE_IDLE) {
                state = STATE_BUFFERING;
            }
            handledOperations++;
            publishState();
            scheduleWork(0);
        }

        /** Plays or pauses as of {@code issuedAtMs}, when the application asked for it. */
        void setPlayWhenReady(boolean playWhenReady, long issuedAtMs) {
            this.playWhenReady = playWhenReady;
            rebuffering = false;
            if (!playWhenReady) {
                stopRenderers();
                // The clock stops as of the moment the application asked, even if this thread gets
                // here later. For example, a pause issued at 1,000 ms and handled at 1,030 ms at
                // speed 1 leaves the position 30,000 us behind where it would otherwise be. The
                // real player stops its clock only when its playback thread handles the pause.
                stopClock(issuedAtMs);
            } else if (state == STATE_READY) {
                if (!startRenderers()) {
                    return;
                }
                startClock(issuedAtMs);
            }
            publishPosition();
            scheduleWork(0);
        }

        void setPlaybackParameters(final PlaybackParameters parameters, long issuedAtMs) {
            boolean running = clockRunning;
            stopClock(issuedAtMs);
            // Only the speed of the parameters is used, and listeners are later told the
            // parameters exactly as asked. The real player reports the parameters its media clock
            // actually applies, which can differ.
            speed = parameters.speed;
            if (running) {
                startClock(issuedAtMs);
            }
            if (playing != null && playing.selectorResult != null) {
                for (TrackSelection selection : playing.selectorResult.selections.getAll()) {
                    if (selection != null) {
                        selection.onPlaybackSpeed(speed);
                    }
                }
            }
            publishPosition();
            postToApplication(new Runnable() {
                @Override
                public void run() {
                    onInternalParameters(parameters);
                }
            });
        }

        void release() {
            resetInternal(true);
            for (Renderer renderer : renderers) {
                try {
                    renderer.reset();
                } catch (RuntimeException e) {
                    // Released anyway.
                }
            }
            state = STATE_IDLE;
            loadControl.onReleased();
        }

        // Periods.

        private void createPeriod(int windowIndex, long windowPositionUs) {
            long[] periodPosition = resolvePeriodPosition(timeline, windowIndex, windowPositionUs);
            int periodIndex = (int) periodPosition[0];
            Object uid = timeline.getUidOfPeriod(periodIndex);
            createPeriod(new MediaSource.MediaPeriodId(uid, windowSequenceNumber++), windowIndex, periodIndex,
                    periodPosition[1], periodPosition[1], null);
        }

        /** Creates the period of the id (content or an ad) and plays it from the position. */
        private void createPeriod(MediaSource.MediaPeriodId id, int windowIndex, int periodIndex, long periodPositionUs,
                long contentPositionUs, @Nullable MediaSource.MediaPeriodId afterAd) {
            MediaPeriod period = source.createPeriod(id, loadControl.getAllocator(), periodPositionUs);
            PeriodHolder holder = new PeriodHolder(period, id, windowIndex, periodIndex);
            holder.contentPositionUs = contentPositionUs;
            holder.afterAd = afterAd;
            playing = holder;
            pendingWindowPositionUs = C.TIME_UNSET;
            fullyBufferedReported = false;
            setPosition(periodPositionUs);
            period.prepare(holder, periodPositionUs);
        }

        void onPeriodPrepared(PeriodHolder holder) {
            if (holder != playing || holder.released || holder.prepared || state == STATE_IDLE) {
                return;
            }
            holder.prepared = true;
            if (positionUs != 0) {
                setPosition(holder.period.seekToUs(positionUs));
            }
            TrackSelectorResult result = selectTracks(holder);
            if (result == null) {
                return;
            }
            activate(holder, result, null);
            scheduleWork(0);
        }

        @Nullable
        private TrackSelectorResult selectTracks(PeriodHolder holder) {
            try {
                return trackSelector.selectTracks(rendererCapabilities, holder.period.getTrackGroups(), holder.id,
                        timeline);
            } catch (ExoPlaybackException e) {
                handleError(e);
                return null;
            }
        }

        /** Puts a selection to use: renderers whose selection changed are enabled again with it. */
        private void activate(PeriodHolder holder, TrackSelectorResult result, @Nullable TrackSelectorResult old) {
            holder.selectorResult = result;
            for (TrackSelection selection : result.selections.getAll()) {
                if (selection != null) {
                    selection.onPlaybackSpeed(speed);
                }
            }
            boolean started = state == STATE_READY && playWhenReady;
            try {
                for (int i = 0; i < renderers.length; i++) {
                    if (old != null && result.isEquivalent(old, i)) {
                        continue;
                    }
                    disableRenderer(holder, i, old);
                    TrackSelection selection = result.selections.get(i);
                    RendererConfiguration configuration = result.rendererConfigurations[i];
                    if (selection == null || configuration == null) {
                        continue;
                    }
                    Format[] formats = new Format[selection.length()];
                    for (int j = 0; j < formats.length; j++) {
                        formats[j] = selection.getFormat(j);
                    }
                    SelectionSampleStream stream = new SelectionSampleStream(selection, holder.period);
                    holder.streams[i] = stream;
                    selection.enable();
                    // Each period enables its renderers afresh, with offset 0 and positions in
                    // that period. The real player keeps renderers enabled across periods, hands
                    // them the next period's streams through replaceStream, and renders in a time
                    // base with an offset for each period.
                    renderers[i].enable(configuration, formats, stream, positionUs, false, 0);
                    if (started) {
                        renderers[i].start();
                    }
                }
            } catch (ExoPlaybackException e) {
                handleError(e);
                return;
            }
            trackSelector.onSelectionActivated(result.info);
            // The period loads the tracks of the selections the renderers read.
            TrackSelection[] inUse = new TrackSelection[renderers.length];
            for (int i = 0; i < renderers.length; i++) {
                inUse[i] = holder.streams[i] == null ? null : holder.streams[i].selection;
            }
            holder.period.selectTracks(inUse, positionUs);
            final TrackGroupArray groups = holder.period.getTrackGroups();
            loadControl.onTracksSelected(renderers, groups, result.selections);
            final TrackSelectionArray selections = result.selections;
            final MediaPeriod period = holder.period;
            postToApplication(new Runnable() {
                @Override
                public void run() {
                    onInternalTracks(groups, selections, period);
                }
            });
        }

        void reselectTracks() {
            PeriodHolder holder = playing;
            if (holder == null || !holder.prepared || holder.selectorResult == null || state == STATE_IDLE) {
                return;
            }
            TrackSelectorResult result = selectTracks(holder);
            if (result == null || result.isEquivalent(holder.selectorResult)) {
                return;
            }
            activate(holder, result, holder.selectorResult);
            scheduleWork(0);
        }

        private void disableRenderer(PeriodHolder holder, int index, @Nullable TrackSelectorResult result) {
            Renderer renderer = renderers[index];
            if (renderer.getState() != Renderer.STATE_DISABLED) {
                try {
                    if (renderer.getState() == Renderer.STATE_STARTED) {
                        renderer.stop();
                    }
                } catch (ExoPlaybackException e) {
                    // Disabled anyway.
                }
                renderer.disable();
                TrackSelection selection = result == null ? null : result.selections.get(index);
                if (selection != null) {
                    selection.disable();
                }
            }
            holder.streams[index] = null;
        }

        private void releasePeriod() {
            PeriodHolder holder = playing;
            if (holder == null) {
                return;
            }
            for (int i = 0; i < renderers.length; i++) {
                disableRenderer(holder, i, holder.selectorResult);
            }
            holder.released = true;
            playing = null;
            if (source != null) {
                source.releasePeriod(holder.period);
            }
        }

        /** Disables the renderers, releases the period and, when asked, the source. */
        private void resetInternal(boolean releaseSource) {
            playbackHandler.removeCallbacks(doSomeWork);
            stopClock();
            releasePeriod();
            rebuffering = false;
            if (releaseSource && source != null) {
                source.releaseSource(this);
                source = null;
            }
        }

        // Renderers and clock.

        private boolean startRenderers() {
            try {
                for (Renderer renderer : renderers) {
                    if (renderer.getState() == Renderer.STATE_ENABLED) {
                        renderer.start();
                    }
                }
                return true;
            } catch (ExoPlaybackException e) {
                handleError(e);
                return false;
            }
        }

        private void stopRenderers() {
            for (Renderer renderer : renderers) {
                if (renderer.getState() == Renderer.STATE_STARTED) {
                    try {
                        renderer.stop();
                    } catch (ExoPlaybackException e) {
                        // Stopped anyway.
                    }
                }
            }
        }

        private void setPosition(long periodPositionUs) {
            positionUs = periodPositionUs;
            clockBaseElapsedMs = clockFloorMs = SystemClock.elapsedRealtime();
        }

        private void startClock() {
            startClock(SystemClock.elapsedRealtime());
        }

        /** Starts the clock as of the given elapsed realtime (not before its last reading). */
        private void startClock(long atMs) {
            if (!clockRunning) {
                clockRunning = true;
                clockBaseElapsedMs = clockFloorMs = Math.max(clockBaseElapsedMs, Math.min(atMs, SystemClock.elapsedRealtime()));
            }
        }

        private void stopClock() {
            stopClock(SystemClock.elapsedRealtime());
        }

        /** Stops the clock at the position it had at the given elapsed realtime. */
        private void stopClock(long atMs) {
            updateClockPosition(atMs);
            clockRunning = false;
        }

        private void updateClockPosition() {
            updateClockPosition(SystemClock.elapsedRealtime());
        }

        private void updateClockPosition(long atMs) {
            // The position moves only by elapsed realtime times the speed. For example, with a
            // base of 5,000 ms, a reading at 5,040 ms and speed 1.5 add 60,000 us. No renderer's
            // media clock is ever consulted, while the real player follows one, such as an audio
            // renderer's, when a renderer offers it.
            long nowMs = Math.max(clockRunning ? clockFloorMs : clockBaseElapsedMs, Math.min(atMs, SystemClock.elapsedRealtime()));
            if (clockRunning) {
                positionUs += (long) ((nowMs - clockBaseElapsedMs) * 1000 * speed);
            }
            clockBaseElapsedMs = nowMs;
        }

        /** The duration of the holder's period, or of its ad. */
        private long periodDurationUs(PeriodHolder holder) {
            Timeline.Period period = timeline.getPeriod(holder.periodIndex, new Timeline.Period());
            return holder.id.isAd() ? period.adPlaybackState.adGroups[holder.id.adGroupIndex]
                    .durationsUs[holder.id.adIndexInAdGroup] : period.durationUs;
        }

        private long currentWindowPositionUs() {
            if (playing == null || timeline.isEmpty()) {
                return C.TIME_UNSET;
            }
            return (playing.id.isAd() ? playing.contentPositionUs : positionUs)
                    + timeline.getPeriod(playing.periodIndex, new Timeline.Period()).getPositionInWindowUs();
        }

        // The playback loop.

        private void scheduleWork(long delayMs) {
            playbackHandler.removeCallbacks(doSomeWork);
            if (state != STATE_IDLE && state != STATE_ENDED) {
                playbackHandler.postDelayed(doSomeWork, delayMs);
            }
        }

        private void doSomeWork() {
            if (source == null || state == STATE_IDLE || state == STATE_ENDED) {
                return;
            }
            PeriodHolder holder = playing;
            if (holder == null || !holder.prepared) {
                try {
                    source.maybeThrowSourceInfoRefreshError();
                    if (holder != null) {
                        holder.period.maybeThrowPrepareError();
                    }
                } catch (IOException e) {
                    handleError(ExoPlaybackException.createForSource(e));
                    return;
                }
                scheduleWork(ACTIVE_INTERVAL_MS);
                return;
            }
            updateClockPosition();
            if (stopAtCue(holder)) {
                return;
            }
            long durationUs = periodDurationUs(holder);
            if (durationUs != C.TIME_UNSET && positionUs >= durationUs) {
                Timeline.Window window = timeline.getWindow(holder.windowIndex, new Timeline.Window());
                if (holder.id.isAd()) {
                    endAd(holder);
                    return;
                } else if (holder.periodIndex < window.lastPeriodIndex) {
                    // On to the next period of the window.
                    long overshootUs = positionUs - durationUs;
                    int nextPeriodIndex = holder.periodIndex + 1;
                    long nextWindowPositionUs = timeline.getPeriod(nextPeriodIndex, new Timeline.Period())
                            .getPositionInWindowUs() + overshootUs;
                    switchPeriod(() -> createPeriod(holder.windowIndex, Math.max(0, nextWindowPositionUs)),
                            DISCONTINUITY_REASON_PERIOD_TRANSITION);
                    return;
                } else if (!window.isDynamic) {
                    endPlayback(holder, durationUs);
                    return;
                }
            }
            long nowUs = SystemClock.elapsedRealtime() * 1000;
            // In a live window, media past the end of the window is not there yet.
            boolean renderersReady = !isAtLiveWindowEnd(holder);
            try {
                for (int i = 0; i < renderers.length; i++) {
                    Renderer renderer = renderers[i];
                    if (renderer.getState() == Renderer.STATE_DISABLED) {
                        continue;
                    }
                    renderer.render(positionUs, nowUs);
                    boolean ready = renderer.isReady() || renderer.isEnded();
                    if (!ready) {
                        renderer.maybeThrowStreamError();
                    }
                    renderersReady &= ready;
                }
            } catch (ExoPlaybackException e) {
                handleError(e);
                return;
            } catch (IOException e) {
                handleError(ExoPlaybackException.createForSource(e));
                return;
            }
            holder.period.reevaluateBuffer(positionUs);
            maybeContinueLoading(holder);
            long bufferedPositionUs = holder.period.getBufferedPositionUs();
            boolean fullyBuffered = bufferedPositionUs == C.TIME_END_OF_SOURCE;
            // Playback can go on while there is loaded media ahead of the position.
            boolean mediaReady = fullyBuffered || bufferedPositionUs > positionUs;
            if (!mediaReady) {
                try {
                    holder.period.maybeThrowPrepareError();
                } catch (IOException e) {
                    handleError(ExoPlaybackException.createForSource(e));
                    return;
                }
            }
            if (fullyBuffered && !fullyBufferedReported) {
                fullyBufferedReported = true;
                postToApplication(new Runnable() {
                    @Override
                    public void run() {
                        onInternalFullyBuffered();
                    }
                });
            }
            if (state == STATE_BUFFERING) {
                long bufferedDurationUs = fullyBuffered
                        ? (durationUs == C.TIME_UNSET ? 0 : Math.max(0, durationUs - positionUs))
                        : Math.max(0, bufferedPositionUs - positionUs);
                if (renderersReady && mediaReady && (fullyBuffered
                        || loadControl.shouldStartPlayback(bufferedDurationUs, speed, rebuffering))) {
                    state = STATE_READY;
                    rebuffering = false;
                    if (playWhenReady) {
                        if (!startRenderers()) {
                            return;
                        }
                        startClock();
                    }
                    publishState();
                }
            } else if (state == STATE_READY && (!renderersReady || !mediaReady)) {
                state = STATE_BUFFERING;
                rebuffering = playWhenReady;
                stopRenderers();
                stopClock();
                if (!mediaReady) {
                    // The position stops where the loaded media ends.
                    positionUs = Math.min(positionUs, Math.max(bufferedPositionUs, 0));
                }
                publishState();
            } else {
                publishPosition();
            }
            scheduleWork(state == STATE_READY && !playWhenReady ? IDLE_INTERVAL_MS : ACTIVE_INTERVAL_MS);
        }

        /** Leaves the playing period for the one {@code create} makes, as a discontinuity of the reason. */
        private void switchPeriod(Runnable create, int reason) {
            boolean wasRunning = clockRunning;
            stopRenderers();
            stopClock();
            // The next period is created only here, once the playing one is done, and is prepared
            // from nothing; while it is unprepared the state goes to BUFFERING. The real player
            // prepares and buffers the following period ahead of time, so a transition needs no
            // new prepare.
            releasePeriod();
            create.run();
            if (state == STATE_IDLE) {
                return;
            }
            if (playing.prepared && wasRunning) {
                startClock();
            } else if (!playing.prepared) {
                state = STATE_BUFFERING;
                publishState();
            }
            publishDiscontinuity(reason);
            scheduleWork(0);
        }

        /**
         * Stops content that has reached the cue of its next ad: the ad plays once its media is
         * known, till then the player buffers at the cue. Returns whether the content stopped.
         */
        private boolean stopAtCue(PeriodHolder holder) {
            if (holder.id.isAd()) {
                return false;
            }
            AdPlaybackState ads = timeline.getPeriod(holder.periodIndex, new Timeline.Period()).adPlaybackState;
            int[] ad = nextAd(holder, ads);
            if (ad == null || positionUs < ads.adGroupTimesUs[ad[0]]) {
                return false;
            }
            long cueUs = ads.adGroupTimesUs[ad[0]];
            if (ads.getAdUri(ad[0], ad[1]) != null) {
                switchPeriod(() -> createPeriod(new MediaSource.MediaPeriodId(holder.id.periodUid, ad[0], ad[1],
                        windowSequenceNumber++), holder.windowIndex, holder.periodIndex, 0, cueUs, null),
                        DISCONTINUITY_REASON_AD_INSERTION);
                return true;
            }
            stopClock();
            positionUs = cueUs;
            if (state == STATE_READY) {
                stopRenderers();
                state = STATE_BUFFERING;
                publishState();
            }
            scheduleWork(ACTIVE_INTERVAL_MS);
            return true;
        }

        /** The next ad {group, index} that content plays at its cue, or null. */
        @Nullable
        private int[] nextAd(PeriodHolder holder, AdPlaybackState ads) {
            for (int group = 0; group < ads.adGroupCount; group++) {
                int index = ads.adGroups[group].getFirstAdIndexToPlay();
                MediaSource.MediaPeriodId after = holder.afterAd;
                if (after != null && group == after.adGroupIndex) {
                    index = Math.max(index, after.adIndexInAdGroup + 1);
                }
                int count = ads.adGroups[group].count;
                // A group whose time is C.TIME_END_OF_SOURCE, a postroll in AdPlaybackState, is
                // below every content position, so it is never chosen here. For example, with
                // contentPositionUs 0, Long.MIN_VALUE >= 0 is false. The real player plays such a
                // group after the content ends.
                if (ads.adGroupTimesUs[group] >= holder.contentPositionUs && (count == C.LENGTH_UNSET || index < count)
                        && (after == null || group >= after.adGroupIndex)) {
                    return new int[] {group, index};
                }
            }
            return null;
        }

        /** At the end of an ad: the group's next ad when its media is known, else the content from the cue. */
        private void endAd(PeriodHolder holder) {
            AdPlaybackState ads = timeline.getPeriod(holder.periodIndex, new Timeline.Period()).adPlaybackState;
            int group = holder.id.adGroupIndex;
            int next = holder.id.adIndexInAdGroup + 1;
            MediaSource.MediaPeriodId id = next < ads.adGroups[group].count && ads.getAdUri(group, next) != null
                    ? new MediaSource.MediaPeriodId(holder.id.periodUid, group, next, windowSequenceNumber++)
                    : new MediaSource.MediaPeriodId(holder.id.periodUid, windowSequenceNumber++);
            switchPeriod(() -> createPeriod(id, holder.windowIndex, holder.periodIndex,
                    id.isAd() ? 0 : holder.contentPositionUs, holder.contentPositionUs, id.isAd() ? null : holder.id),
                    DISCONTINUITY_REASON_AD_INSERTION);
        }

        /** Asks the period to load on when it is idle and the load control wants more buffered. */
        private void maybeContinueLoading(PeriodHolder holder) {
            if (holder.released || !holder.prepared || holder.period.isLoading()) {
                return;
            }
            long bufferedPositionUs = holder.period.getBufferedPositionUs();
            if (bufferedPositionUs == C.TIME_END_OF_SOURCE) {
                return;
            }
            long bufferedDurationUs = Math.max(0, bufferedPositionUs - positionUs);
            if (loadControl.shouldContinueLoading(bufferedDurationUs, speed)) {
                holder.period.continueLoading(positionUs);
            }
        }

        /**
         * A load of the period has ended: it may load on at once, also while paused; while
         * buffering, the state is looked at again at once.
         */
        void onContinueLoadingRequested(PeriodHolder holder) {
            if (holder != playing || state == STATE_IDLE || state == STATE_ENDED) {
                return;
            }
            if (state == STATE_BUFFERING) {
                scheduleWork(0);
                return;
            }
            updateClockPosition();
            maybeContinueLoading(holder);
        }

        private boolean isAtLiveWindowEnd(PeriodHolder holder) {
            Timeline.Window window = timeline.getWindow(holder.windowIndex, new Timeline.Window());
            if (!window.isDynamic || window.durationUs == C.TIME_UNSET) {
                return false;
            }
            long windowPositionUs = positionUs
                    + timeline.getPeriod(holder.periodIndex, new Timeline.Period()).getPositionInWindowUs();
            return windowPositionUs >= window.durationUs;
        }

        private void endPlayback(PeriodHolder holder, long durationUs) {
            stopClock();
            positionUs = durationUs;
            for (int i = 0; i < renderers.length; i++) {
                if (holder.streams[i] != null) {
                    holder.streams[i].setEnded(true);
                    renderers[i].setCurrentStreamFinal();
                }
            }
            try {
                for (Renderer renderer : renderers) {
                    if (renderer.getState() != Renderer.STATE_DISABLED) {
                        renderer.render(positionUs, SystemClock.elapsedRealtime() * 1000);
                    }
                }
            } catch (ExoPlaybackException e) {
                handleError(e);
                return;
            }
            stopRenderers();
            // The state turns ENDED as soon as the clock reaches the last period's duration and
            // each renderer has rendered once with its stream marked ended. The real player waits
            // until every enabled renderer reports isEnded.
            state = STATE_ENDED;
            publishState();
        }

        void handleError(final ExoPlaybackException error) {
            postToApplication(new Runnable() {
                @Override
                public void run() {
                    onInternalError(error);
                }
            });
            resetInternal(true);
            loadControl.onStopped();
            state = STATE_IDLE;
            publishState();
        }

        // Publishing to the application side.

        private void publishPosition() {
            PeriodHolder holder = playing;
            if (holder == null || timeline.isEmpty()) {
                positionInfo = new PositionInfo(pendingWindowIndex, 0, 0,
                        pendingWindowPositionUs == C.TIME_UNSET ? 0 : pendingWindowPositionUs, false,
                        SystemClock.elapsedRealtime(), speed, C.TIME_UNSET, 0, null, 0);
                return;
            }
            Timeline.Period period = timeline.getPeriod(holder.periodIndex, new Timeline.Period());
            long bufferedPositionUs = holder.prepared ? holder.period.getBufferedPositionUs() : positionUs;
            boolean ad = holder.id.isAd();
            positionInfo = new PositionInfo(holder.windowIndex, holder.periodIndex, ad ? 0 : period.getPositionInWindowUs(),
                    positionUs, clockRunning, clockBaseElapsedMs, speed, periodDurationUs(holder),
                    bufferedPositionUs == Long.MIN_VALUE ? C.TIME_END_OF_SOURCE : bufferedPositionUs, holder.id,
                    holder.contentPositionUs + period.getPositionInWindowUs());
        }

        private void publishState() {
            publishPosition();
            final int operations = handledOperations;
            final int newState = state;
            postToApplication(new Runnable() {
                @Override
                public void run() {
                    onInternalState(operations, newState);
                }
            });
        }

        private void publishDiscontinuity(final int reason) {
            publishPosition();
            postToApplication(new Runnable() {
                @Override
                public void run() {
                    onInternalDiscontinuity(reason);
                }
            });
        }
    }
}
