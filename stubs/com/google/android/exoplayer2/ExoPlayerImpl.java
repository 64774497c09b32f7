// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The player behind {@link ExoPlayerFactory}. It keeps what it is told (listeners, play-when-ready,
 * position, parameters, the media source) and delivers messages to renderers on its playback
 * thread. It does not yet prepare the media source or run renderers: that belongs in
 * {@link #prepareInternal}, which today only enters the buffering state.
 */
final class ExoPlayerImpl implements ExoPlayer, PlayerMessage.Sender, TrackSelector.InvalidationListener {

    private final Renderer[] renderers;
    private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final BandwidthMeter bandwidthMeter;
    private final int playerOptions;
    private final Handler applicationHandler;
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    @Nullable private MediaSource mediaSource;
    private Timeline timeline = Timeline.EMPTY;
    @Nullable private Object manifest;
    private int windowIndex;
    private int periodIndex;
    private long positionMs;
    private long bufferedPositionMs;
    private boolean released;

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
        for (int i = 0; i < renderers.length; i++) {
            renderers[i].setIndex(i);
        }
        this.applicationHandler = new Handler(looper != null ? looper
                : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()));
        this.playbackThread = new HandlerThread("ExoPlayerImplInternal:Handler", Process.THREAD_PRIORITY_AUDIO);
        playbackThread.start();
        this.playbackHandler = new Handler(playbackThread.getLooper());
        trackSelector.init(this, bandwidthMeter);
    }

    /** This build's player option flags, as given to the factory. */
    int getPlayerOptions() {
        return playerOptions;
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
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0 || (!timeline.isEmpty() && windowIndex >= timeline.getWindowCount())) {
            throw new IndexOutOfBoundsException("Window index " + windowIndex);
        }
        this.windowIndex = windowIndex;
        this.positionMs = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        this.bufferedPositionMs = this.positionMs;
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        for (EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
    }

    @Override
    public void setPlaybackParameters(@Nullable PlaybackParameters playbackParameters) {
        PlaybackParameters parameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        if (!this.playbackParameters.equals(parameters)) {
            this.playbackParameters = parameters;
            for (EventListener listener : listeners) {
                listener.onPlaybackParametersChanged(parameters);
            }
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            windowIndex = 0;
            periodIndex = 0;
            positionMs = 0;
            bufferedPositionMs = 0;
        }
        if (resetState) {
            timeline = Timeline.EMPTY;
            manifest = null;
        }
        this.mediaSource = mediaSource;
        prepareInternal();
    }

    /** Starts playing the media source; today it only enters the buffering state. */
    private void prepareInternal() {
        loadControl.onPrepared();
        setPlaybackState(STATE_BUFFERING);
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    @Override
    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(this, target, playbackHandler);
    }

    @Override
    public void sendMessage(final PlayerMessage message) {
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
        } catch (final ExoPlaybackException e) {
            message.markAsProcessed(false);
            applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(e);
                    }
                }
            });
        }
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        // Selections are made again when the playback loop prepares periods.
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        released = true;
        mediaSource = null;
        playbackState = STATE_IDLE;
        loadControl.onReleased();
        playbackThread.quitSafely();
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
        return periodIndex;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getDuration() {
        if (timeline.isEmpty()) {
            return C.TIME_UNSET;
        }
        return timeline.getWindow(windowIndex, new Timeline.Window()).getDurationMs();
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public long getBufferedPosition() {
        return Math.max(bufferedPositionMs, positionMs);
    }

    @Override
    public long getBackBufferedPosition() {
        long backBufferMs = C.usToMs(loadControl.getBackBufferDurationUs());
        return Math.max(0, positionMs - Math.max(0, backBufferMs));
    }

    @Override
    public long getPositionInPeriod() {
        if (timeline.isEmpty()) {
            return positionMs;
        }
        Timeline.Period period = timeline.getPeriod(periodIndex, new Timeline.Period());
        return positionMs - period.getPositionInWindowMs();
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return !timeline.isEmpty() && timeline.getWindow(windowIndex, new Timeline.Window()).isDynamic;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public long getContentDuration() {
        return getDuration();
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }
}
