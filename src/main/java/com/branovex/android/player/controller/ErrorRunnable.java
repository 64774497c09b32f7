/*
 * Posted by `reportError` to deliver a controller error to the playlist listener through the
 * handler. `run` reads the holder's controller and config when it executes, not when it was
 * posted.
 */
package com.branovex.android.player.controller;

import com.branovex.android.player.exceptions.BranovexPlayerException;

class ErrorRunnable implements Runnable {
    final ControllerHolder holder;
    final BranovexPlayerException error;

    ErrorRunnable(ControllerHolder holder, BranovexPlayerException error) {
        this.holder = holder;
        this.error = error;
    }

    @Override
    public void run() {
        holder.listener.onControllerError(holder.controller, error, holder.config);
    }
}
