/*
 * Builds the player's audio, video and subtitle track lists from DASH or SmoothStreaming
 * manifests, creating a fresh selector for each call with the context from PlayerSDK.
 */
package com.branovex.sdk.downloader.track;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoTrack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;

import java.util.List;

@Deprecated
public class TrackSelectionApi {

    /**
     * <p>Returns a list of available audio tracks. The list is filtered by codec support.
     *
     * @param manifest Dash manifest
     * @param period Dash period
     *
     * @return list of supported audio tracks for the given period
     */
    public List<AudioTrack> getAudioTracks(DashManifest manifest, int period) {
        // Audio uses useAllTracks, so DASH keeps every representation; tracks whose codec check
        // fails or reports no support are then dropped.
        final List<AudioTrack> tracks = TrackUtils.buildAudioTracks(manifest, period,   new DashTrackSelector(PlayerSDK.getContext(), true, true, C.TRACK_TYPE_AUDIO ));
        return TrackUtils.filterSupportedAudio(tracks);
    }

    public List<VideoTrack> getVideoTracks(DashManifest manifest, boolean preferLower, int period) {
        // preferLower is inverted into the selector's preferHigher flag, and useAllTracks is
        // false, so video goes through VideoFormatSelector.
        return TrackUtils.buildVideoTracks(manifest, period,   new DashTrackSelector(PlayerSDK.getContext(), !preferLower, false, C.TRACK_TYPE_VIDEO ));
    }

    public List<AudioTrack> getAudioTracks(SsManifest manifest) {
        // For Smooth, the selector still skips audio blocked by PlayerController before the codec
        // support filter runs.
        final List<AudioTrack> tracks = TrackUtils.buildAudioTracks(manifest, new SmoothTrackSelector(PlayerSDK.getContext(), true, true, C.TRACK_TYPE_AUDIO ));
        return TrackUtils.filterSupportedAudio(tracks);
    }

    public List<VideoTrack> getVideoTracks(SsManifest manifest, boolean preferLower) {
        return TrackUtils.buildVideoTracks(manifest, new SmoothTrackSelector(PlayerSDK.getContext(), !preferLower, false, C.TRACK_TYPE_VIDEO ));
    }

    public List<SubtitleTrack> getTextTracks(DashManifest manifest, int period) {
        // Text selectors keep every representation, so selection drops no subtitle track.
        return TrackUtils.buildTextTracks(manifest, period,   new DashTrackSelector(PlayerSDK.getContext(), true, true, C.TRACK_TYPE_TEXT ));
    }

    public List<SubtitleTrack> getTextTracks(SsManifest manifest) {
        return TrackUtils.buildTextTracks(manifest, new SmoothTrackSelector(PlayerSDK.getContext(), true, true, C.TRACK_TYPE_TEXT ));
    }

}
