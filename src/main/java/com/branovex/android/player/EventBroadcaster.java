/*
 * Captures one video quality event and, when run, delivers it to each registered quality listener.
 * All values are fixed in the constructor, so the object can be posted to another thread and each
 * listener still receives the same arguments.
 */
package com.branovex.android.player;

import com.branovex.android.player.track.VideoQuality;

/**
 * Delivers one quality event, with the values captured at construction, to every quality listener
 * when run.
 */
class EventBroadcaster implements Runnable {

    final PlayerListeners player;
    final VideoQuality quality;
    final int eventType;
    final String trigger;
    final long durationMs;
    final long positionMs;

    EventBroadcaster(PlayerListeners player, VideoQuality quality, int eventType, String trigger,
                     long durationMs, long positionMs) {
        this.player = player;
        this.quality = quality;
        this.eventType = eventType;
        this.trigger = trigger;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
    }

    @Override
    public void run() {
        // The listener collection is read when run executes, so listeners added after construction
        // but before run are notified too.
        for (MediaEventListener l : player.qualityListeners) {
            l.onMediaEvent(quality, eventType, trigger, durationMs, positionMs);
        }
    }
}
