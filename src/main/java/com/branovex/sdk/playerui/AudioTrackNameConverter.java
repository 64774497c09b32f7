package com.branovex.sdk.playerui;

import com.branovex.android.player.track.AudioTrack2;
import com.branovex.utils.Converter;

/**
 * A null track stands for the disabled choice. With forceVisible set, the MIME type is appended.
 */
class AudioTrackNameConverter implements Converter<AudioTrack2, String> {
    final PlayerControlsView owner;

    AudioTrackNameConverter(PlayerControlsView owner) {
        this.owner = owner;
    }

    @Override
    public String convert(AudioTrack2 from) {
        if (from == null) {
            return "Disable";
        }
        if (owner.forceVisible) {
            return from.getDisplayName() + ", " + from.getMimeType();
        }
        return from.getDisplayName();
    }
}
