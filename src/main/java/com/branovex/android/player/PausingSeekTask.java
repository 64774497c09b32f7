/*
 * Moves playback forward or backward by seeking while the controller is in the Pausing state. Each
 * run turns the time since the previous run into a position offset, scaled by the trickplay speed,
 * and seeks there. The SeekTrickplay object carries the last timestamp, the speed and the seek
 * target from one run to the next.
 */
package com.branovex.android.player;

import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.Player;

/**
 * Implements the trickplay seek step while the player is pausing.
 */
class PausingSeekTask implements Runnable {

    final PlayerController.SeekTrickplay task;
    final PlayerController controller;

    PausingSeekTask(PlayerController.SeekTrickplay task, PlayerController controller) {
        this.task = task;
        this.controller = controller;
    }

    @Override
    public void run() {
        final Player player = controller.exoPlayer.get();
        // Returns quietly when no player is available.
        if (player == null) {
            return;
        }

        if (controller.getPlaybackState() == PlayerController.PlaybackState.Pausing) {
            // update time stuff
            long now = System.nanoTime();
            long delta = now - task.lastNanoTime;
            task.lastNanoTime = now;

            long skipTime = (long) (TimeUtils.nanosToMillis(delta) * task.speed);
            task.seekTarget = player.getCurrentPosition();

            // Seeking is skipped for a zero offset, and when already at 0 while moving backward.
            // For example, at position 500 with an offset of -800, the target -300 is clamped to
            // 0.
            if (skipTime != 0 && (task.seekTarget != 0 || skipTime > 0)) {
                task.seekTarget += skipTime;
                if (task.seekTarget < 0) {
                    task.seekTarget = 0;
                }
                player.seekTo(task.seekTarget);
            }
        }
    }
}
