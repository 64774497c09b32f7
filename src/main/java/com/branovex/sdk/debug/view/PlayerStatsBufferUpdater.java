/*
 * Polling task that, while the fragment has a player, reads the controller's buffered duration and
 * allocated bytes and shows them as the two "Current Buffer" metrics. It then reposts itself every
 * 500 ms for as long as fragment.started is true.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.player.PlayerController;
import com.branovex.utils.StringFormatter;
import com.branovex.utils.TimeUtils;

class PlayerStatsBufferUpdater implements Runnable {
    final PlayerStatsFragment fragment;

    PlayerStatsBufferUpdater(PlayerStatsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.player != null) {
            PlayerController controller = fragment.player.getPlayerController();
            long buffered = controller.getBufferedDurationUs();
            long allocated = controller.getAllocatedBytes();
            // getBufferedDurationUs is in microseconds, converted to milliseconds before formatting.
            fragment.setMetric("Current Buffer (Time)", StringFormatter.formatDuration(TimeUtils.usToMs(buffered), false, true));
            fragment.setMetric("Current Buffer (Size)", StringFormatter.formatBytes(allocated));
        }

        // A null player skips only the metric update, not the reposting; once started is false,
        // the chain ends after this run.
        if (fragment.started) {
            fragment.handler.postDelayed(this, 500);
        }
    }
}
