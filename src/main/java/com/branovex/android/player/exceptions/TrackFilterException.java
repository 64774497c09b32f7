/*
 * Builds warning-severity player exceptions for a track type left empty by filtering: the static
 * factory maps the track type to an error type and composes the message, and the private
 * constructor forwards to BranovexPlayerException with no throwable and a fixed cause message.
 */
package com.branovex.android.player.exceptions;

import com.branovex.android.PlayerUtils;

/**
 * Warning that every track of one type was removed by the track filters, so that type cannot be
 * played. The type code tells which kind: video, audio or text unsupported.
 */
public class TrackFilterException extends BranovexPlayerException {

    private TrackFilterException(int type, String message, String causeMessage) {
        super(SEVERITY_WARNING, type, message, null, causeMessage);
    }

    /**
     * @param trackType 0 video, 1 audio, 2 text; other types report no playable content
     * @param reason the filter bits that removed the tracks
     * @param description a readable form of the reason bits
     */
    public static BranovexPlayerException create(int trackType, int reason, String description) {
        int type;
        switch (trackType) {
            case 0:
                type = TYPE_VIDEO_UNSUPPORTED;
                break;
            case 1:
                type = TYPE_AUDIO_UNSUPPORTED;
                break;
            case 2:
                type = TYPE_TEXT_UNSUPPORTED;
                break;
            default:
                type = TYPE_NO_PLAYABLE_CONTENT;
                break;
        }
        // Example: trackType 1, reason 4 and description d give TYPE_AUDIO_UNSUPPORTED and the
        // message "All " + the type name + " tracks were filtered out (4): d"; trackType 3 or -1
        // falls to TYPE_NO_PLAYABLE_CONTENT.
        return new TrackFilterException(type, "All " + PlayerUtils.trackTypeToString(trackType)
                + " tracks were filtered out (" + reason + "): " + description, "FilterException");
    }
}
