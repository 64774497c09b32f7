/*
 * A Runnable that pushes the current window's duration and seek range, then the controller's
 * playback state, to the event dispatcher.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

class PositionUpdater implements Runnable {
    final PlayerController controller;

    PositionUpdater(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        Player player = controller.exoPlayer.get();
        if (player != null) {
            final Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(player.getCurrentWindowIndex(), window);
                final long defaultPeriodDurationUs = window.getDurationUs();
                // A negative duration means it is unknown, so no duration event is sent. The seek
                // range below is sent either way, and in milliseconds, unlike the duration.
                if (defaultPeriodDurationUs >= 0) {
                    controller.eventDispatcher.notifyDurationChanged(defaultPeriodDurationUs);
                }
                controller.eventDispatcher.notifySeekRangeChanged(0, window.getDurationMs());
            }
        }
        // Sent even with no player or an empty timeline.
        controller.eventDispatcher.notifyStateChanged(controller.playbackState);
    }
}
