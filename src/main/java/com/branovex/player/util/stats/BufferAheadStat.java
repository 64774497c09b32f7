/*
 * Charts BufferAheadPoller's samples using only timer polling, with no player listener; attach
 * starts the poller and detach cancels its pending callback.
 */
package com.branovex.player.util.stats;

import android.os.Handler;

import com.branovex.android.player.PlayerController;

public class BufferAheadStat extends AbstractStat {
    @SuppressWarnings("FieldCanBeLocal")
    Handler handler =  new Handler();
    /**
     * Polling interval in ms; -1 leaves polling off.
     */
    long intervalMs = 100;

    private final Runnable pollTask = new BufferAheadPoller(this);

    public BufferAheadStat(int color, c.d.a.a.c.j_2.a_2 style) {
        super(color, style);
    }

    @Override
    protected String getTitle() {
        return "Buffer ahead";
    }




    @Override
    protected void attach(PlayerController player) {
        if(intervalMs != -1){
            handler.postDelayed(this.pollTask, intervalMs);
        }
    }

    @Override
    protected void detach(PlayerController player) {
        handler.removeCallbacks(this.pollTask);
    }
}
