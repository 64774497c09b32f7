/*
 * Drives the Nielsen tracker from ad break analytics. Each break start stores its TrackInfo in the
 * shared NielsenComponent, adjusts content tracking according to the break's position and loads ad
 * metadata. Progress updates move the playhead, and the finish stops ad tracking and clears
 * currentAd. groupIndex 0, 1 and 2 are the pre-roll, mid-roll and post-roll positions that
 * NielsenComponent.createAdMetadata also uses.
 */
package com.branovex.nielsen;

import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.utils.Logger;

class NielsenAdListener implements PlaybackController.PlaybackListener {

    final NielsenComponent component;

    NielsenAdListener(NielsenComponent component) {
        this.component = component;
    }

    /**
     * Requires currentAd to have been set by onAdBreakStarted. Content metadata is reloaded after
     * pre-rolls and mid-rolls but not after post-rolls. Clearing currentAd lets content playback
     * restart tracking.
     */
    @Override
    public void onAdBreakFinished() {
        if (this.component.tracker != null) {
            Logger.d("Nielsen-Component", "Stop");
            this.component.tracker.stop();
            if (this.component.currentAd.groupIndex == 0 || this.component.currentAd.groupIndex == 1) {
                Logger.d("Nielsen-Component", "Load metadata: content");
                this.component.tracker.loadMetadata(this.component.createContentMetadata());
                this.component.contentPending = false;
            }

            this.component.currentAd = null;
        }
    }

    @Override
    public void onAdBreakProgress(long positionMs) {
        if (this.component.tracker != null) {
            // Reports whole seconds, truncated: 12,999 ms reports 12.
            this.component.tracker.updatePlayhead(positionMs / 1000L);
        }
    }

    @Override
    public void onAdBreakStarted(TrackInfo trackInfo) {
        // currentAd is set even without a tracker, so NielsenPlaybackListener skips content
        // restarts during the break.
        this.component.currentAd = trackInfo;
        if (this.component.tracker != null) {
            // A mid-roll pauses content tracking. A post-roll ends the session and marks it
            // stopped, so Finished does not end it again. A pre-roll loads content metadata before
            // the ad metadata.
            if (trackInfo.groupIndex == 1) {
                Logger.d("Nielsen-Component", "Stop");
                this.component.tracker.stop();
            } else if (trackInfo.groupIndex == 2) {
                Logger.d("Nielsen-Component", "Stop");
                this.component.tracker.stop();
                Logger.d("Nielsen-Component", "End");
                this.component.tracker.end();
                this.component.stopped = true;
                this.component.currentChannelName = null;
            } else if (trackInfo.groupIndex == 0) {
                Logger.d("Nielsen-Component", "Load metadata: content");
                this.component.tracker.loadMetadata(this.component.createContentMetadata());
                this.component.contentPending = false;
            }

            Logger.d("Nielsen-Component", "Load metadata: ads");
            this.component.tracker.loadMetadata(this.component.createAdMetadata(trackInfo));
        }
    }

}
