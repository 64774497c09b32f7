/*
 * Turns playback state changes into the stats fragment's buffering and seek metrics. Buffering or
 * Preparing stamps a start time. The next other state measures the elapsed drift, adds it to the
 * fragment's totals, and refreshes the displayed metrics. A preceding onSeekTo books that drift as
 * seek time instead of counting a rebuffer event. The last entry of fragment.stateTimers is told
 * when buffering starts and when playing resumes, and otherwise on each state or position change.
 */
package com.branovex.sdk.debug.view;

import android.os.SystemClock;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.utils.StringFormatter;

class PlayerStatsStateListener extends PlaybackEventAdapter {

    final PlayerStatsFragment fragment;
    /**
     * -1 means no buffering period is open; it is reset to -1 once a period has been measured.
     */
    long bufferingStartTime = -1;
    boolean seekPending = false;

    PlayerStatsStateListener(PlayerStatsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onPlaybackStateChanged(final PlayerController.PlaybackState state) {
        // statsStartTime is stamped only on a state change that finds it still 0.
        if (fragment.statsStartTime == 0) {
            fragment.statsStartTime = fragment.clock.elapsedRealtime();
        }
        this.fragment.setMetric("State", state.toString());
        boolean wasSeeking = this.seekPending;
        // Example: onSeekTo sets the flag and Buffering keeps it true; the next Playing then sees
        // wasSeeking true, while the flag itself is cleared.
        this.seekPending = state == PlayerController.PlaybackState.Buffering & wasSeeking;

        // A second Buffering or Preparing before any other state restamps the start, so the time
        // already spent is not counted.
        if (state == PlayerController.PlaybackState.Buffering || state == PlayerController.PlaybackState.Preparing) {
            bufferingStartTime = SystemClock.elapsedRealtime();
            fragment.lastBufferTime = fragment.clock.elapsedRealtime();
            if (fragment.stateTimers.size() >= 1) {
                fragment.stateTimers.get(fragment.stateTimers.size() - 1).startBuffering();
            }
        } else if (bufferingStartTime >= 0) {
            // Example: buffering began at 10000 ms and this state arrives at 10750 ms, so drift is
            // 750 ms.
            long drift = SystemClock.elapsedRealtime() - bufferingStartTime;

            fragment.seekStartTime += drift;

            // After a seek, the drift goes to the seek total; otherwise it counts as one more
            // rebuffer event in selectedIndex.
            if (wasSeeking) {
                fragment.bufferingStartTime += drift;
            } else {
                fragment.selectedIndex++;
            }

            if (fragment.totalBufferTime != 0) {
                fragment.totalSeekTime = drift;
            }

            // Only the first measured period with non-zero drift sets Start Time, because
            // totalRebufferTime stays non-zero afterwards.
            if (fragment.totalRebufferTime == 0) {
                fragment.totalRebufferTime = drift;
                fragment.setMetric("Start Time", StringFormatter.formatDuration(fragment.totalRebufferTime, false, true));
            }

            fragment.setMetric("Rebuffer Events", Integer.toString(fragment.selectedIndex));

            fragment.totalBufferTime = drift;
            fragment.setMetric("Last Buffering Time", StringFormatter.formatDuration(drift, false, true));
            fragment.setMetric("Seeking Time", StringFormatter.formatDuration(fragment.bufferingStartTime, false, true));
            // seekStartTime holds every measured drift, so subtracting the seek share leaves
            // buffering that no seek preceded.
            fragment.setMetric("Buffering Time", StringFormatter.formatDuration(fragment.seekStartTime - fragment.bufferingStartTime, false, true));

            bufferingStartTime = -1;

            if (fragment.stateTimers.size() >= 1) {
                fragment.stateTimers.get(fragment.stateTimers.size() - 1).startPlaying();
            }
        } else if (fragment.stateTimers.size() >= 1) {
            // Resuming
            fragment.stateTimers.get(fragment.stateTimers.size() - 1).update();
        }
        fragment.updateMetrics();
    }

    @Override
    public void onPositionChanged(long positionMs) {
        if (fragment.stateTimers.size() >= 1) {
            // Resuming
            fragment.stateTimers.get(fragment.stateTimers.size() - 1).update();
        }
        fragment.updateMetrics();
    }

    @Override
    public void onSeekTo(long positionUs) {
        super.onSeekTo(positionUs);
        this.seekPending = true;
    }

}
