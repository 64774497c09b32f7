/*
 * Charts the rate limit reported by the DebugPlugin's rate limiter, polling it on a timer. attach
 * looks the plugin up through PlayerSDK and starts RateLimitPoller only when a limiter is set;
 * detach cancels the pending callback.
 */
package com.branovex.player.util.stats;

import android.os.Handler;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.debug.DebugPlugin;
import com.branovex.debug.TimeSource;

public class RateLimitStat extends AbstractStat {
    @SuppressWarnings("FieldCanBeLocal")
    Handler handler =  new Handler();

    /**
     * Polling interval in ms; -1 leaves polling off even when a limiter exists.
     */
    long intervalMs = 100;

    private final Runnable pollTask = new RateLimitPoller(this);

    @SuppressWarnings("FieldCanBeLocal")
    TimeSource source;



    public RateLimitStat(int color, c.d.a.a.c.j_2.a_2 style) {
        super(color, style);
    }

    @Override
    protected String getTitle() {
        return "Rate Limit";
    }



    @Override
    protected void attach(PlayerController player) {
        DebugPlugin debugPlugin = PlayerSDK.getPlugin(DebugPlugin.class);
        if(debugPlugin != null) {
            this.source = debugPlugin.getRateLimiter();
        }

        if(this.source != null){
            if(intervalMs != -1){
                handler.postDelayed(this.pollTask, intervalMs);
            }
        }
    }

    @Override
    protected void detach(PlayerController player) {
        handler.removeCallbacks(this.pollTask);
    }
}
