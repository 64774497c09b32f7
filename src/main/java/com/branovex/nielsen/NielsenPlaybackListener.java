/*
 * Turns player state changes and position updates into Nielsen tracker calls, reading and updating
 * the shared NielsenComponent state. Preparing starts the first session. Playing restarts a
 * stopped session outside ad breaks and loads pending content metadata. Pausing stops tracking,
 * and Finished stops and ends it once. Nothing is tracked without a tracker.
 */
package com.branovex.nielsen;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.utils.Logger;

import java.util.Calendar;

class NielsenPlaybackListener extends PlaybackEventAdapter {

    final NielsenComponent component;

    NielsenPlaybackListener(NielsenComponent component) {
        this.component = component;
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState state) {
        if (this.component.tracker == null) {
            return;
        }

        switch (state) {
            case Preparing:

                // Through Preparing, play is sent at most once, since started is never cleared
                // here; the channel name is recorded either way.
                if (this.component.player != null && this.component.player.getAnalyticsMeta() != null) {
                    boolean sameChannel = this.component.currentChannelName != null && this.component.currentChannelName.equals(this.component.player.getAnalyticsMeta().assetId);
                    if (!sameChannel) {
                        if (!this.component.started) {
                            Logger.d("Nielsen-Component", "Play");
                            this.component.tracker.play(this.component.createChannelInfo());
                            this.component.started = true;
                        }
                    }

                    this.component.currentChannelName = this.component.player.getAnalyticsMeta().assetId;
                }
                break;
            case Playing:

                if (this.component.player != null && this.component.player.getAnalyticsMeta() != null) {

                    // After a stop or end, play is called again only outside an ad break, and
                    // content metadata is marked pending for the load below.
                    if (this.component.currentAd == null) {
                        if (this.component.stopped) {
                            Logger.d("Nielsen-Component", "Play");
                            this.component.tracker.play(this.component.createChannelInfo());
                            this.component.started = true;
                            this.component.contentPending = true;
                            this.component.stopped = false;
                            this.component.currentChannelName = this.component.player.getAnalyticsMeta().assetId;
                        }
                    }
                }

                // Runs whenever metadata is pending, including right after the restart above.
                if (this.component.contentPending) {
                    Logger.d("Nielsen-Component", "Load metadata: content");
                    this.component.tracker.loadMetadata(this.component.createContentMetadata());
                    this.component.contentPending = false;
                }
                break;
            case Pausing:

                // contentPending makes the next Playing state load content metadata again.
                Logger.d("Nielsen-Component", "Stop");
                this.component.tracker.stop();
                this.component.contentPending = true;
                break;
            case Finished:

                // Skipped when a release or a post-roll has already stopped tracking, so end is
                // sent once per session.
                if (!this.component.stopped) {
                    Logger.d("Nielsen-Component", "Stop");
                    this.component.tracker.stop();
                    Logger.d("Nielsen-Component", "End");
                    this.component.tracker.end();
                    this.component.contentPending = true;
                    this.component.stopped = true;
                    this.component.currentChannelName = null;
                }
                break;
        }

    }

    @Override
    public void onPositionChanged(long positionMillis) {
        // Updates only while playing; a position of 90,500 ms reports 90 s, and live wall-clock
        // milliseconds are divided the same way.
        if (this.component.tracker != null && this.component.player != null && this.component.player.getPlaybackState() == PlayerController.PlaybackState.Playing) {
            // Live content reports the wall clock time as playhead
            if (this.component.player.getAnalyticsMeta() != null && this.component.player.getAnalyticsMeta().live) {
                positionMillis = Calendar.getInstance().getTimeInMillis();
            }

            this.component.tracker.updatePlayhead(positionMillis / 1000L);
        }
    }

}
