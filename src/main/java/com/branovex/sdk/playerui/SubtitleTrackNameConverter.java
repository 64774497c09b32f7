/*
 * Turns subtitle tracks into the labels of a track selection list, reading the owner's
 * forceVisible flag on every call so a change to it shows up the next time labels are built.
 */
package com.branovex.sdk.playerui;

import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.utils.Converter;

/**
 * A null track stands for the disabled choice. With forceVisible set, the MIME type is appended.
 */
class SubtitleTrackNameConverter implements Converter<SubtitleTrack, String> {
    final PlayerControlsView owner;

    SubtitleTrackNameConverter(PlayerControlsView owner) {
        this.owner = owner;
    }

    @Override
    public String convert(SubtitleTrack from) {
        if (from == null) {
            return "Disable";
        }
        if (owner.forceVisible) {
            // For example, a track named English with MIME type text/vtt becomes "English,
            // text/vtt".
            return from.getDisplayName() + ", " + from.getMimeType();
        }
        return from.getDisplayName();
    }
}
