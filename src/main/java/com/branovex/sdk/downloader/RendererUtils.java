/*
 * Connects the downloader to the player's renderer plugins and track selection. It finds renderer
 * capabilities for a content type and DRM setup, then runs a fresh PlaybackEngine selection over
 * manifest track groups.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.PlaybackEngine;
import com.branovex.android.player.RendererFactory;
import com.branovex.android.player.TrackSelectionParams;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.Util;

class RendererUtils {

    /**
     * Runs one selection with no prior state, using Timeline.EMPTY. It returns null when the
     * engine throws ExoPlaybackException, which is only logged.
     */
    static PlaybackEngine.SelectionState selectTracks(Context context, RendererCapabilities[] rendererCapabilities,
                                                      TrackGroupArray trackGroups, int initialSupportLevel, Point outClosestSupportedDisplaySize,
                                                      boolean trickPlayStreams) {
        PlaybackEngine playbackEngine = new PlaybackEngine();
        // A size equal to PlayerUtils.emptyPoint means no size cap, so forced bitrate ranges are
        // set instead of limits taken from the point's x and y.
        final boolean assumeMaxPerf = outClosestSupportedDisplaySize.equals(PlayerUtils.emptyPoint);
        PlaybackEngine.SelectionState selectionState = null;
        if (assumeMaxPerf) {
            TrackSelectionParams.Builder builder = new TrackSelectionParams.Builder();
            builder.setForced(true);
            playbackEngine.setBitrateRanges(builder.build(), null);
        } else {
            playbackEngine.setVideoBitrateLimits(outClosestSupportedDisplaySize.x, outClosestSupportedDisplaySize.y);
        }
        // The viewport always comes from the device's current display mode, whatever size was
        // passed in.
        playbackEngine.setViewport(Util.getCurrentDisplayModeSize(context));
        playbackEngine.setResolutionLimitEnabled(trickPlayStreams);
        // DashDownloader's trackType arrives here as initialSupportLevel.
        playbackEngine.setSupportLevel(initialSupportLevel);
        try {
            selectionState = playbackEngine.getSelectionState(
                    playbackEngine.selectTracks(rendererCapabilities, trackGroups, false, Timeline.EMPTY));
        } catch (ExoPlaybackException e) {
            Logger.error("ChunkUtils", "Error creating model: " + e.getMessage());
        }
        return selectionState;
    }


    /**
     * The first registered player plugin that supports the content type and DRM setup wins.
     * Returns null when none does, and callers then skip track selection.
     */
    static RendererCapabilities[] findRendererCapabilities(Context context, int contentType, DrmConfiguration drmDownloadContentInfo) {
        for (RendererFactory value : PlayerSDK.getPlayerPlugins()) {
            if (value.isSupported(contentType, drmDownloadContentInfo)) {
                return value.createRendererCapabilities(context, drmDownloadContentInfo);
            }
        }
        return null;
    }

}
