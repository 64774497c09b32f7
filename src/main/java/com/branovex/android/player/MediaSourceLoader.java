/*
 * Receives the media source that the ads handler produces for one media item config and starts
 * playing it on the controller's player. On failure it reports an error through the controller
 * instead.
 */
package com.branovex.android.player;

import com.branovex.android.analytics.AdsHandler;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

class MediaSourceLoader implements AdsHandler.AdsListener {
    final PlayerController controller;
    final MediaItemConfig config;

    MediaSourceLoader(PlayerController controller, MediaItemConfig config) {
        this.controller = controller;
        this.config = config;
    }

    @Override
    public void onAdMediaSource(final MediaSource value) {
        // The player reference may be empty, and that case is reported as an error instead of
        // preparing.
        final ExoPlayer player = controller.exoPlayer.get();
        if (player != null) {
            player.prepare(value);
            // A zero or negative position skips the seek. Otherwise the microsecond value is
            // converted to milliseconds, so 2,500,000 us seeks to 2500 ms.
            if (config.positionUs > 0) {
                // Seek to the configured start position
                player.seekTo(TimeUtils.usToMs(config.positionUs));
            }
            if (controller.isAutoPlayEnabled()) {
                controller.startPlayback();
            }
        } else {
            PlayerController.dispatchError(controller, new BranovexPlayerException(
                    2,
                    31,
                    "Error player is null",
                    null,
                    null
            ));
        }
    }

    @Override
    public void onAdError(Exception exception) {
        // Uses the same two numeric codes as the null-player case; only the message and the
        // wrapped cause differ.
        PlayerController.dispatchError(controller, new BranovexPlayerException(
                2,
                31,
                "Error creating media source",
                exception,
                null
        ));
    }
}
