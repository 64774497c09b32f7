/*
 * Reports, through a listener, which representations of one DASH period's adaptation sets of a
 * single track type should be kept. select chooses between reporting every representation and a
 * filtered pass. In the filtered pass, video indices come from VideoFormatSelector, audio is kept
 * when PlayerController.isNotBlocked accepts its codecs, and text is kept whole. A video set with
 * more than one chosen index is reported first as an array and then index by index, so a listener
 * sees each of those indices twice.
 */
package com.branovex.sdk.downloader.track;

import android.content.Context;

import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.util.ArrayList;
import java.util.List;

class DashTrackSelector {
    /**
     * Passed inverted to VideoFormatSelector as its last argument; only the filtered video path
     * reads it.
     */
    private final boolean preferHigher;
    private final Context context;
    /**
     * When true, select reports every representation of the matching type without any codec or
     * format filtering.
     */
    private final boolean useAllTracks;
    /**
     * A C.TRACK_TYPE_* constant; adaptation sets of any other type are skipped.
     */
    private final int trackType;

    /**
     * Receives selections as an adaptation set index plus a representation index within the given
     * period; the array form carries several indices of one set at once.
     */
    interface DashSelectionListener {
        void onTrackSelected(DashManifest manifest, int period, int trackGruop, int trackIndex);

        void onTrackSelected(DashManifest manifest, int period, int trackGroup, int[] trackIndices);
    }

    DashTrackSelector(Context context, boolean preferHigher, boolean useAllTracks, int trackType) {
        this.preferHigher = preferHigher;
        this.context = context;
        this.useAllTracks = useAllTracks;
        this.trackType = trackType;
    }

    private List<Format> formatsOf(List<Representation> representations) {
        List<Format> list = new ArrayList<>();
        for (Representation rep : representations) {
            list.add(rep.format);
        }
        return list;
    }

    private void selectAll(DashManifest manifest, int period, DashSelectionListener eventListener) {
        Period selectedPeriod = manifest.getPeriod(period);
        for (int i = 0; i < selectedPeriod.adaptationSets.size(); i++) {
            AdaptationSet adaptationSet = selectedPeriod.adaptationSets.get(i);
            if (adaptationSet.type != trackType) {
                continue;
            }
            // Video reports all indices 0..n-1: a set of three gets one call with [0, 1, 2], then
            // calls for 0, 1 and 2, while a single-representation set gets only the per-index
            // call.
            if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                int[] indexes = new int[adaptationSet.representations.size()];
                for (int j = 0; j < indexes.length; j++) {
                    indexes[j] = j;
                }
                if (indexes.length > 1) {
                    eventListener.onTrackSelected(manifest, period, i, indexes);
                }
                for (int index : indexes) {
                    eventListener.onTrackSelected(manifest, period, i, index);
                }
            } else {
                for (int j = 0; j < adaptationSet.representations.size(); j++) {
                    eventListener.onTrackSelected(manifest, period, i, j);
                }
            }
        }
    }

    /**
     * Unlike selectAll, only the video, audio and text types have a branch here, so sets of any
     * other requested type report nothing.
     */
    private void selectSupported(DashManifest manifest, int period, DashSelectionListener eventListener) throws CodecUtil.DecoderQueryException {
        Period selectedPeriod = manifest.getPeriod(period);
        for (int i = 0; i < selectedPeriod.adaptationSets.size(); i++) {
            AdaptationSet adaptationSet = selectedPeriod.adaptationSets.get(i);
            if (adaptationSet.type != trackType) {
                continue;
            }

            if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                // The returned indices are positions in the list built by formatsOf, which keeps
                // representation order, so they map directly to representation indices.
                int[] indexes = VideoFormatSelector.selectVideoFormats(context, formatsOf(adaptationSet.representations), null, !preferHigher);
                if (indexes.length > 1) {
                    eventListener.onTrackSelected(manifest, period, i, indexes);
                }
                for (int index : indexes) {
                    eventListener.onTrackSelected(manifest, period, i, index);
                }
            }  else if (adaptationSet.type == C.TRACK_TYPE_AUDIO) {
                for (int j = 0; j < adaptationSet.representations.size(); j++) {
                    Representation representation = adaptationSet.representations.get(j);
                    // Audio representations whose codecs string is refused by
                    // PlayerController.isNotBlocked are not reported at all.
                    if (PlayerController.isNotBlocked(representation.format.codecs)) {
                        eventListener.onTrackSelected(manifest, period, i, j);
                    }

                }
            } else if (adaptationSet.type == C.TRACK_TYPE_TEXT) {
                for (int j = 0; j < adaptationSet.representations.size(); j++) {
                    eventListener.onTrackSelected(manifest, period, i, j);
                }
            }
        }
    }

    /**
     * Walks the whole period on every call; a DecoderQueryException can only come from the
     * filtered video path and propagates to the caller.
     */
    void select(DashManifest manifest, int period, DashSelectionListener eventListener) throws CodecUtil.DecoderQueryException {
        if (useAllTracks) {
            selectAll(manifest, period, eventListener);
        } else {
            selectSupported(manifest, period, eventListener);
        }
    }
}
