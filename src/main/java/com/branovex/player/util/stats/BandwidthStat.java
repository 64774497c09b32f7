/*
 * Charts the player's bitrate estimate in step mode, sampling it both on a timer and after each
 * completed load. attach registers a load listener and starts the self-reposting BandwidthPoller;
 * detach removes the listener and cancels the poller's pending callback, which ends the loop.
 */
package com.branovex.player.util.stats;

import android.os.Handler;

import com.branovex.android.player.MediaLoadEventAdapter;
import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

public class BandwidthStat extends AbstractStat {

    @SuppressWarnings("FieldCanBeLocal")
    private BandwidthListener listener;

    /**
     * Created on the constructing thread's looper, so polling runs on that thread.
     */
    Handler handler =  new Handler();

    /**
     * A value of -1 disables timer polling; samples then come only from completed loads.
     */
    long intervalMs = 100;

    private final Runnable pollTask = new BandwidthPoller(this);

    public BandwidthStat(int color, c.d.a.a.c.j_2.a_2 style) {
        super(color, style);
    }

    @Override
    protected String getTitle() {
        return "Bandwidth est.";
    }

    @Override
    protected void attach(PlayerController player) {
        listener = new BandwidthListener();
        player.addListener(listener);

        if(intervalMs != -1){
            handler.postDelayed(this.pollTask, intervalMs);
        }
    }

    @Override
    protected void detach(PlayerController player) {
        player.removeListener(listener);
        listener = null;

        handler.removeCallbacks(this.pollTask);
    }

    @Override
    protected boolean keepsLastSample() {
        return true;
    }

    @Override
    protected boolean keepsExpiredSample() {
        return true;
    }

    @Override
    protected boolean addsStepSample() {
        return true;
    }

    private class BandwidthListener extends MediaLoadEventAdapter {
        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {
            // Skips the sample while no player is attached.
            if(player != null) {
                addSample(player.getBitrateEstimate() / 1000000f);
            }
        }
    }
}
