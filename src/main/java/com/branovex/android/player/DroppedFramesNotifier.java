/*
 * A Runnable that holds one dropped-frame count and its elapsed time. Running it passes both
 * values to each video listener in the shared PlayerListeners object.
 */
package com.branovex.android.player;

class DroppedFramesNotifier implements Runnable {
    final int droppedCount;
    final long elapsedMs;
    final PlayerListeners player;

    DroppedFramesNotifier(PlayerListeners player, int droppedCount, long elapsedMs) {
        this.droppedCount = droppedCount;
        this.elapsedMs = elapsedMs;
        this.player = player;
    }

    @Override
    public void run() {
        for (VideoListener l : player.videoRendererListeners) {
            l.onDroppedFrames(droppedCount, elapsedMs);
        }
    }
}
