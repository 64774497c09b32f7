package com.branovex.android.player.controller;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;

/**
 * Installed on the holder's controller only while it is open (state 2). When its tracks change,
 * it applies the video quality, audio track and subtitle track that load recorded. Each
 * value is cleared after one attempt, so a carried value is applied at most once.
 */
class HolderListener extends PlaybackEventAdapter {
    final ControllerHolder holder;

    HolderListener(ControllerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onError(BranovexPlayerException cause) {
        // Errors are passed on asynchronously through the holder's Handler, not reported inside
        // this callback.
        holder.reportError(cause);
    }

    @Override
    public void onTracksChanged() {
        super.onTracksChanged();
        if (holder.videoQuality != null) {
            // This picks the option with the closest bitrate, and the first one wins a tie.
            // Example: stored 3000 kbps and options 1000, 2500, 3500 give deltas 2000, 500, 500,
            // so 2500 is chosen.
            long delta = Long.MAX_VALUE;
            VideoQuality targetQuality = null;
            for (VideoQuality quality : holder.controller.getVideoQualities()) {
                long bitrateDelta = Math.abs(quality.getBitrate() - holder.videoQuality.getBitrate());
                if (bitrateDelta < delta) {
                    delta = bitrateDelta;
                    targetQuality = quality;
                }
            }
            if (targetQuality != null) {
                // Apply to the new player
                holder.controller.setVideoQuality(targetQuality);
            }
            holder.videoQuality = null;
        }
        if (holder.audioTrack != null) {
            // Tracks are matched by language only, and the first match wins. A stored track
            // without a language is dropped without being applied.
            if (holder.audioTrack.getLanguage() != null) {
                for (AudioTrack track : holder.controller.getAudioTracks()) {
                    if (holder.audioTrack.getLanguage().equals(track.getLanguage())) {
                        holder.controller.setAudioTrack(track);
                        break;
                    }
                }
            }
            holder.audioTrack = null;
        }
        if (holder.subtitleTrack != null) {
            if (holder.subtitleTrack.getLanguage() != null) {
                for (SubtitleTrack subTrack : holder.controller.getSubtitleTracks()) {
                    if (holder.subtitleTrack.getLanguage().equals(subTrack.getLanguage())) {
                        holder.controller.setSubtitleTrack(subTrack);
                        break;
                    }
                }
            }
            holder.subtitleTrack = null;
        }
    }
}
