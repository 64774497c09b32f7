/*
 * Builds a selection dialog over the player's video quality list. The factory reads the current
 * quality and the item list from the controller, turns them into labels and a selected index, and
 * stores those in the fragment arguments. A later choice is handed back to the controller.
 */
package com.branovex.sdk.playerui.dialog;

import android.os.Bundle;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.Converter;

import java.util.List;

public class AudioTrackDialog extends BaseSelectionDialog<VideoQuality> {

    /**
     * Lists the controller's getVideoQualities entries as VideoQuality items and applies a choice
     * with setVideoQuality.
     */
    public static AudioTrackDialog newInstance(PlayerViewHolder playerViewHolder, String title, boolean allowDisable, Converter<VideoQuality, String> labeler) {
        AudioTrackDialog instance = new AudioTrackDialog();
        // The current choice and the items are read before any arguments exist, so neither
        // loadItems nor getCurrentSelection may depend on getArguments here.
        Selection selection = instance.buildSelection(instance.getCurrentSelection(playerViewHolder), instance.loadItems(playerViewHolder), labeler, allowDisable);
        instance.prepareSelection(playerViewHolder);

        // Pass all options to the dialog.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("allowDisable", allowDisable);
        // Only the label strings and an index go into the Bundle. The VideoQuality objects
        // themselves are not stored there.
        args.putStringArray("items", selection.items);
        args.putInt("selected", selection.selectedIndex);
        instance.setArguments(args);

        return instance;
    }

    @Override
    protected List<VideoQuality> loadItems(PlayerViewHolder playerViewHolder) {
        return playerViewHolder.getPlayerController().getVideoQualities();
    }

    @Override
    protected void applySelection(PlayerViewHolder playerViewHolder, VideoQuality videoQuality) {
        playerViewHolder.getPlayerController().setVideoQuality(videoQuality);
    }

    protected VideoQuality getCurrentSelection(PlayerViewHolder playerViewHolder) {
        PlayerController playerController = playerViewHolder.getPlayerController();
        VideoQuality selectedVideoQuality = playerController.getSelectedVideoQuality();
        // The mode, not the quality, decides the result. A mode of -1 yields null even if a
        // quality is selected, and any other mode returns getSelectedVideoQuality as it is.
        int selectionMode = playerController.getVideoQualityMode();

        // A selection mode of -1 means nothing is selected.
        return selectionMode == -1 ? null : selectedVideoQuality;
    }
}
