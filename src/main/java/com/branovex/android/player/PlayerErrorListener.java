/*
 * Turns track selection outcomes into controller updates and into error events dispatched through
 * the controller.
 */
package com.branovex.android.player;

import com.branovex.android.PlayerUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.TrackFilterException;

class PlayerErrorListener implements PlaybackEngine.SelectionListener {
    final PlayerController controller;

    PlayerErrorListener(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void onTrackTypeUnavailable(int trackType) {
        // Reported with codes 1 and 9, with the track type's name in the message and
        // "FilterException" as the final argument.
        controller.eventDispatcher.notifyError(new BranovexPlayerException(
                1,
                9,
                "No renderer found for content type: " + PlayerUtils.trackTypeToString(trackType),
                null,
                "FilterException"
        ));
    }

    @Override
    public void onTracksFiltered(int trackType, int reason) {
        // The reason code is passed both raw and as its restriction text.
        controller.eventDispatcher.notifyError(TrackFilterException.create(trackType, reason,
                PlayerUtils.restrictionsToString(reason)));
    }

    @Override
    public void onSelectionResult(PlaybackEngine.SelectionState selectionState) {
        // Only non-ad selections update the controller; ad selections are dropped entirely.
        if (!selectionState.isAd) {
            // Ignore the selection for ads
            controller.trackSelectionDisabled = true;
            // Compared before the catalog is replaced. Afterwards both sides would always match, and no
            // change event would ever fire.
            boolean selectionModified = !controller.trackSelection.equals(selectionState.tracks);
            PlayerController.dispatchTrackCatalog(controller, selectionState.tracks);
            // The selected tracks are stored before the change event, so they are already set when
            // that event is sent.
            controller.videoTrack = selectionState.videoSelection;
            controller.selectedAudioTrack = selectionState.audioSelection;
            controller.selectedSubtitle = selectionState.textSelection;
            if (selectionModified) {
                controller.eventDispatcher.notifyTrackSelectionChanged();
            }
        }
    }
}
