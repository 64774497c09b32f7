/*
 * Builds the label for a video quality. A null quality is the automatic entry, and with
 * forceVisible set and a positive bitrate, the bitrate in kbps follows the label.
 */
package com.branovex.sdk.playerui;

import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.Converter;

class VideoTrackNameConverter implements Converter<VideoQuality, String> {
    final PlayerControlsView owner;

    VideoTrackNameConverter(PlayerControlsView owner) {
        this.owner = owner;
    }

    @Override
    public String convert(VideoQuality from) {
        if (from == null) {
            return "Auto";
        }
        if (from.getBitrate() > 0 && owner.forceVisible) {
            return from.getLabel() + " @ " + from.getBitrate() / 1000 + "kbps";
        }
        return from.getLabel();
    }
}
