/*
 * Reports, through a listener, which formats of a SmoothStreaming manifest's stream elements of
 * one track type should be kept. It works like the DASH selector but has no period. Video indices
 * come from VideoFormatSelector unless useAllTracks is set. Audio is kept when
 * PlayerController.isNotBlocked accepts its codecs, whatever useAllTracks says, and text is kept
 * whole.
 */
package com.branovex.sdk.downloader.track;

import android.content.Context;

import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest.StreamElement;

import java.io.IOException;
import java.util.Arrays;

class SmoothTrackSelector {
    private final boolean preferHigher;
    private final Context context;
    private final boolean useAllTracks;
    private final int trackType;

    interface SmoothSelectionListener {
        void onTrackSelected(SsManifest manifest, int trackGroup, int trackIndex);
        void onTrackSelected(SsManifest manifest, int trackGroup, int[] trackIndices);
    }

    SmoothTrackSelector(Context context, boolean preferHigher, boolean useAllTracks, int trackType) {
        this.preferHigher = preferHigher;
        this.context = context;
        this.useAllTracks = useAllTracks;
        this.trackType = trackType;
    }

    /**
     * Visits every stream element once; the group indices it reports are positions in
     * manifest.streamElements.
     */
    void select(SsManifest manifest, SmoothSelectionListener eventListener) throws IOException {
        for (int i = 0; i < manifest.streamElements.length ; ++i) {
            StreamElement streamElement = manifest.streamElements[i];
            if (streamElement.type != trackType) {
                continue;
            }
            int formatLength = streamElement.formats.length;

            // Branches on the configured trackType, which equals the element's type after the
            // check above.
            if (trackType == C.TRACK_TYPE_VIDEO) {
                int[] indexes;
                if (!useAllTracks) {
                    indexes = VideoFormatSelector.selectVideoFormats(
                            context,
                            Arrays.asList(streamElement.formats),
                            null,
                            !preferHigher
                    );
                } else {
                    indexes = new int[formatLength];
                    for (int j = 0; j < indexes.length; j++) {
                        indexes[j] = j;
                    }
                }
                // With several video indices the set is reported once as an array and then index
                // by index; a single index gets only the per-index call.
                if (indexes.length > 1) {
                    eventListener.onTrackSelected(manifest, i, indexes);
                }

                for (int index : indexes) {
                    eventListener.onTrackSelected(manifest, i, index);
                }
            } else if (trackType == C.TRACK_TYPE_AUDIO) {
                for (int j = 0; j < formatLength; j++) {
                    // This audio filtering applies even when useAllTracks is true, unlike the DASH
                    // selector.
                    if(PlayerController.isNotBlocked(streamElement.formats[j].codecs)) {
                        eventListener.onTrackSelected(manifest, i, j);
                    }
                }
            } else if (trackType == C.TRACK_TYPE_TEXT) {
                for (int j = 0; j < formatLength; j++) {
                    eventListener.onTrackSelected(manifest, i, j);
                }
            }
        }
    }
}
