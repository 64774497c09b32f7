/*
 * Builds the label shown for an audio track, where a null track stands for the disable entry. When
 * the owning view's forceVisible is set, the label is a comma-separated list of whichever details
 * exist. Otherwise the track's own display name is returned.
 */
package com.branovex.sdk.playerui;

import com.branovex.android.player.track.AudioTrack;
import com.branovex.utils.CodecRegistry;
import com.branovex.utils.Converter;
import com.branovex.utils.LanguageUtils;

import java.util.Locale;

class AudioTrackNameConverter implements Converter<AudioTrack, String> {
    final PlayerControlsView owner;

    AudioTrackNameConverter(PlayerControlsView owner) {
        this.owner = owner;
    }

    @Override
    public String convert(AudioTrack from) {
        if (from == null) {
            return "Disable";
        }

        if (owner.forceVisible) {
            // Stays null when no detail is present, and in that case null is returned.
            String result = null;
            if (from.getName() != null) {
                result = from.getName();
            }
            if (from.getLanguage() != null) {
                Locale locale = LanguageUtils.toLocale(from.getLanguage());
                if (result != null) {
                    result += ", " + locale.getDisplayLanguage();
                } else {
                    result = locale.getDisplayLanguage();
                }
            }
            if (from.getCodec() != null) {
                if (result != null) {
                    result += ", " + CodecRegistry.getCodecName(from.getCodec());
                } else {
                    result = CodecRegistry.getCodecName(from.getCodec());
                }
            } else {
                // The MIME type is used only when no codec is known. For example, name Main with
                // no language, no codec, MIME audio/mp4a-latm and bitrate 0 gives "Main,
                // audio/mp4a-latm".
                String mimeType = from.getMimeType();
                if (mimeType != null && !mimeType.isEmpty()) {
                    if (result != null) {
                        result += ", " + mimeType;
                    } else {
                        result = mimeType;
                    }
                }
            }
            // A bitrate of zero or less is left out.
            if (from.getBitrate() > 0) {
                if (result != null) {
                    result += ", " + String.valueOf(from.getBitrate()) + " bps";
                } else {
                    result = String.valueOf(from.getBitrate()) + " bps";
                }
            }
            return result;
        } else {
            return from.getDisplayName();
        }
    }
}
