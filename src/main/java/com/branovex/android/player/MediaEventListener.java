/*
 * Callback for one media event, tagged with a track quality, an id, a tag, a timestamp and a
 * duration.
 */
package com.branovex.android.player;

import com.branovex.android.player.track.VideoQuality;

public interface MediaEventListener {
    void onMediaEvent( VideoQuality trackInfo, int eventId, String eventTag, long timestampMs, long durationMs );
}
