// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/** A media player: state, position, timeline and listeners. */
public interface Player {

    /** Listener of player events. */
    interface EventListener {

        /** The timeline or manifest changed. */
        default void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
        }

        /** The available or selected tracks changed. */
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        /** The player started or stopped loading. */
        default void onLoadingChanged(boolean isLoading) {
        }

        /** The play-when-ready flag or the playback state changed. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        /** A fatal error stopped playback. */
        default void onPlayerError(ExoPlaybackException error) {
        }

        /** The position jumped, for one of the DISCONTINUITY_REASON_ constants. */
        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        /** A seek was carried out. */
        default void onSeekProcessed() {
        }

        /** The media is buffered up to its end; fork addition. */
        default void onFullyBuffered() {
        }

        /** A period was prepared and got its track selection; fork addition. */
        default void onPeriodPrepared(MediaPeriod mediaPeriod, TrackSelectionArray selections) {
        }
    }

    /** An {@link EventListener} whose methods do nothing, to be overridden in part. */
    abstract class DefaultEventListener implements EventListener {
    }

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int DISCONTINUITY_REASON_PERIOD_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    /**
     * ExoPlayer also defines DISCONTINUITY_REASON_SEEK_ADJUSTMENT as 2, for a seek position that
     * the media adjusted; this stub has no constant for that value.
     */
    int DISCONTINUITY_REASON_AD_INSERTION = 3;
    int DISCONTINUITY_REASON_INTERNAL = 4;

    int TIMELINE_CHANGE_REASON_PREPARED = 0;
    int TIMELINE_CHANGE_REASON_RESET = 1;
    int TIMELINE_CHANGE_REASON_DYNAMIC = 2;

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    /** One of the STATE_ constants. */
    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** Seeks in the current window; milliseconds. */
    void seekTo(long positionMs);

    /** Seeks to a position in a window; milliseconds. */
    void seekTo(int windowIndex, long positionMs);

    void setPlaybackParameters(@Nullable PlaybackParameters playbackParameters);

    /** Releases the player; it cannot be used afterwards. */
    void release();

    Timeline getCurrentTimeline();

    @Nullable
    Object getCurrentManifest();

    int getCurrentPeriodIndex();

    int getCurrentWindowIndex();

    /** Duration of the current window in milliseconds, or {@link C#TIME_UNSET}. */
    long getDuration();

    /** Position in the current window in milliseconds. */
    long getCurrentPosition();

    /** Buffered position in the current window in milliseconds. */
    long getBufferedPosition();

    /** Start of the media kept behind the position, in milliseconds; fork addition. */
    long getBackBufferedPosition();

    /** Position in the current period in milliseconds; fork addition. */
    long getPositionInPeriod();

    /** Whether the current window is dynamic (e.g. live). */
    boolean isCurrentWindowDynamic();

    /** Whether an ad is playing. */
    boolean isPlayingAd();

    /** The ad group of the playing ad, or {@link C#INDEX_UNSET}. */
    int getCurrentAdGroupIndex();

    /** The index of the playing ad in its group, or {@link C#INDEX_UNSET}. */
    int getCurrentAdIndexInAdGroup();

    /** Duration of the content around a playing ad, or {@link #getDuration()}. */
    long getContentDuration();

    /** Position in the content around a playing ad, or {@link #getCurrentPosition()}. */
    long getContentPosition();
}
