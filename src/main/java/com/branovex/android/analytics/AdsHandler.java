package com.branovex.android.analytics;

import android.view.ViewGroup;

import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.RendererFactory;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Ad integration that follows player position and state events and supplies ad media through
 * AdsListener.
 */
public interface AdsHandler {
    void setPlayerController(PlayerController controller);

    void onPositionDiscontinuity(int state);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void release();

    /**
     * Attach to the given player in order to play the given Ad.
     *
     * @param config the media item configuration
     * @param factory the renderer factory
     * @param listener to inform the user about the current state of the ad
     */
    void attach(MediaItemConfig config, RendererFactory factory, AdsListener listener);

    ViewGroup getAdContainer();

    /**
     * Maps a playback position to an ad-related offset for that position.
     */
    long getAdOffset(long position);

    public interface AdsListener {
        void onAdMediaSource(MediaSource mediaSource);

        /**
         * Ad failures come back through this callback instead of being thrown from attach.
         */
        void onAdError(Exception error);
    }
}
