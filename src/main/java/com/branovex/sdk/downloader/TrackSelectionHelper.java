package com.branovex.sdk.downloader;

import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.sdk.downloader.track.TrackSelectionApi;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;

import java.util.List;

/**
 * Maps a persisted TrackDownload back onto the group and track indices of a freshly parsed
 * manifest, matching on the stored formatIndex value.
 */
class TrackSelectionHelper {

    /**
     * The first text track whose format index equals dt.formatIndex wins. A null list or no match
     * leaves the indices unchanged.
     */
    private static void selectTextTrack(TrackDownload dt, List<SubtitleTrack> textTracks) {
        if (textTracks != null) {
            for (SubtitleTrack t : textTracks) {
                if (t.getFormatIndex() == dt.formatIndex) {
                    dt.groupIndex = t.getGroupIndex();
                    dt.trackIndex = t.getTrackIndex();
                    Logger.debug("V3Helper", "Set text track " + dt.formatIndex + ", group index = " + dt.groupIndex + ", track index = " + dt.trackIndex);
                    break;
                }
            }
        }
    }

    /**
     * Same rule as for text: the first audio track whose format index equals at.formatIndex wins,
     * otherwise the indices stay as they were.
     */
    private static void selectAudioTrack(TrackDownload at, List<AudioTrack> audioTracks) {
        if (audioTracks != null) {
            for (AudioTrack t : audioTracks) {
                if (t.getFormatIndex() == at.formatIndex) {
                    at.groupIndex = t.getGroupIndex();
                    at.trackIndex = t.getTrackIndex();
                    Logger.debug("V3Helper", "Set audio track " + at.formatIndex + ", group index = " + at.groupIndex + ", track index = " + at.trackIndex);
                    break;
                }
            }
        }
    }

    /**
     * Only the first video track is searched. Each quality's getQualityIndex() is compared with
     * vt.formatIndex, and the group index comes from the track, not the quality.
     */
    private static void selectVideoTrack(TrackDownload vt, List<VideoTrack> videoTracks) {
        if (videoTracks != null && !videoTracks.isEmpty()) {
            VideoTrack videoTrack = videoTracks.get(0);
            for (VideoQuality videoQ : videoTrack.getQualities()) {
                if (videoQ.getQualityIndex() == vt.formatIndex) {
                    vt.groupIndex = videoTrack.getGroupIndex();
                    vt.trackIndex = videoQ.getFormatIndex();
                    Logger.debug("V3Helper", "Set video track " + vt.formatIndex + ", group index = " + vt.groupIndex + ", track index = " + vt.trackIndex);
                    break;
                }
            }
        }
    }

    /**
     * Lists cover period 0 only. All three lists are built, but only the one matching trackType is
     * used.
     */
    static void selectDashTracks(DashManifest dashManifest, TrackDownload dt) {
        TrackSelectionApi api = new TrackSelectionApi();
        List<VideoTrack> videoTracks = api.getVideoTracks(dashManifest, dt.live, 0);
        List<AudioTrack> audioTracks = api.getAudioTracks(dashManifest, 0);
        List<SubtitleTrack> textTracks = api.getTextTracks(dashManifest, 0);

        // 0 = video, 1 = audio, 2 = text
        if (dt.trackType == 0) {
            selectVideoTrack(dt, videoTracks);
        } else if (dt.trackType == 1) {
            selectAudioTrack(dt, audioTracks);
        } else if (dt.trackType == 2) {
            selectTextTrack(dt, textTracks);
        }
    }

    static void selectSmoothTracks(SsManifest manifest, TrackDownload dt) {

        TrackSelectionApi api = new TrackSelectionApi();
        List<VideoTrack> videoTracks = api.getVideoTracks(manifest, dt.live);
        List<AudioTrack> audioTracks = api.getAudioTracks(manifest);
        List<SubtitleTrack> textTracks = api.getTextTracks(manifest);

        // 0 = video, 1 = audio, 2 = text
        if (dt.trackType == 0) {
            selectVideoTrack(dt, videoTracks);
        } else if (dt.trackType == 1) {
            selectAudioTrack(dt, audioTracks);
        } else if (dt.trackType == 2) {
            selectTextTrack(dt, textTracks);
        }

    }

    /**
     * True unless both indices are set, so -1 in either means the track still has to be resolved.
     * Example: group 2, track -1 gives true.
     */
    static boolean needsTrackSelection(TrackDownload dt) {
        return !(dt.groupIndex != -1 && dt.trackIndex != -1);
    }
}
