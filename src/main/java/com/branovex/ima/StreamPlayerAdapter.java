package com.branovex.ima;

import com.branovex.utils.Logger;
import com.branovex.utils.TimeUtils;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.HashMap;
import java.util.List;

/**
 * Exposes the player controller of an {@link ImaStreamLoader} to IMA as a {@link VideoStreamPlayer}.
 */
class StreamPlayerAdapter implements VideoStreamPlayer {

    /**
     * Adapter state lives on the owner, so callbacks and pending seeks survive across adapter
     * calls.
     */
    final ImaStreamLoader owner;

    StreamPlayerAdapter(ImaStreamLoader owner) {
        super();
        this.owner = owner;
    }

    /**
     * Registers a callback to be invoked when events occur in playback.
     *
     * @param callback the callback
     */
    @Override
    public void addCallback(VideoStreamPlayerCallback callback) {
        owner.callbacks.add(callback);
    }

    /**
     * Returns a {@link VideoProgressUpdate} object representing the current progress of the
     * content playback.
     *
     * @return VideoProgressUpdate
     */
    @Override
    public VideoProgressUpdate getContentProgress() {
        // Until a controller is set, IMA is told that no time is available yet.
        if (owner.playerController == null) {
            // There is no media loaded yet -> wait for the media
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        } else {
            // Microseconds are converted to milliseconds, e.g. 90,500,000 µs becomes 90,500 ms.
            return new VideoProgressUpdate(C.usToMs(owner.playerController.getPeriodPositionUs()),
                    C.usToMs(owner.playerController.getContentDurationUs()));
        }
    }

    /**
     * Returns the current playback volume as a percentage 0-100.
     *
     * @return Int
     */
    @Override
    public int getVolume() {
        // A 0 to 1 level becomes a percentage, e.g. 0.756 rounds to 76. With no controller the
        // volume is 0.
        int volumePercentage = Math.round((owner.playerController != null ?
                owner.playerController.getVolumeLevel() : 0.0f) * 100);
        return volumePercentage;
    }

    /**
     * Creates a media source for the given content url and hands it to the ad callback.
     *
     * @param url   the content URL
     * @param hashMaps hashMaps
     */
    @Override
    public void loadUrl(String url, List<HashMap<String, String>> hashMaps) {
        // Without an ad callback the url is ignored.
        if (owner.adCallback != null) {
            MediaSource ms = owner.createFallbackSource(url);
            if (ms != null) {
                owner.adCallback.onAdMediaSource(ms);
            } else {
                owner.adCallback.onAdError(new Exception("Error loading url: " + url));
            }
        }
    }

    /**
     * Reports the end of the ad and returns to a pending content position, if any.
     */
    @Override
    public void onAdBreakEnded() {
        Logger.debug("ImaStreamLoader", "onAdBreakEnded");
        // Cleared before ad end is reported, so listeners reacting to it see no pending ad start.
        owner.adStartPending = false;

        if (owner.playerController != null) {
            Logger.debug("ImaStreamLoader", "Ad completed");
            owner.playerController.getAnalyticsCallbacks().onAdEnded();
        }

        // Snap back only after a skip, and only if a seek position was recorded.
        if (owner.adSkipped) {
            if (owner.playerController != null && owner.pendingSeekUs != C.TIME_UNSET) {
                Logger.debug("ImaStreamLoader", "Snap back to content at " + owner.pendingSeekUs);
                owner.playerController.seekToAdjusted(owner.pendingSeekUs);
            }
            // Reset even without a controller, so a stale position cannot apply to a later break.
            owner.pendingSeekUs = C.TIME_UNSET;
            owner.adSkipped = false;
        }
    }

    @Override
    public void onAdBreakStarted() {
        Logger.debug("ImaStreamLoader", "onAdBreakStarted");
        owner.adStartPending = true;
    }

    @Override
    public void onAdPeriodEnded() {
        Logger.debug("ImaStreamLoader", "onAdPeriodEnded");
    }

    @Override
    public void onAdPeriodStarted() {
        Logger.debug("ImaStreamLoader", "onAdPeriodStarted");
    }

    @Override
    public void pause() {

    }

    /**
     * Removes reference to a callback.
     *
     * @param callback the callback
     */
    @Override
    public void removeCallback(VideoStreamPlayerCallback callback) {
        owner.callbacks.remove(callback);

    }

    @Override
    public void resume() {

    }

    /**
     * Performs a seek in the content video.
     *
     * @param timeMs the time in milliseconds to seek to.
     */
    @Override
    public void seek(long timeMs) {
        Logger.debug("ImaStreamLoader", "Content seek to ms " + timeMs);
        if (owner.playerController != null) {
            // Milliseconds are converted to microseconds, e.g. 1500 ms becomes 1,500,000 µs.
            owner.playerController.seekToAdjusted(TimeUtils.msToMicros(timeMs));
        }
    }
}
