/*
 * Media event listener that adds one to the fragment's durationMs for every event and ignores all
 * of the event's arguments, so the field ends up counting events.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.player.MediaEventListener;
import com.branovex.android.player.track.VideoQuality;

class PlayerStatsEventCounter implements MediaEventListener {

    final PlayerStatsFragment fragment;

    PlayerStatsEventCounter(PlayerStatsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMediaEvent(VideoQuality videoQuality, int requestDuration, String rangeHeader, long beginTime, long endTime) {
        fragment.durationMs += 1;
    }
}
