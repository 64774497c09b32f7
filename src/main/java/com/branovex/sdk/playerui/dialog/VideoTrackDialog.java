/*
 * Builds a selection dialog over the player's subtitle tracks. It stores labels and the
 * preselected index in the fragment arguments and hands a chosen track back to the controller.
 */
package com.branovex.sdk.playerui.dialog;

import android.os.Bundle;

import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.utils.Converter;

import java.util.List;

public class VideoTrackDialog extends BaseSelectionDialog<SubtitleTrack> {

    /**
     * Items, the current choice and the applied choice all go through the controller's subtitle
     * track methods, typed as SubtitleTrack.
     */
    public static VideoTrackDialog newInstance(PlayerViewHolder playerViewHolder, String title, boolean allowDisable, Converter<SubtitleTrack, String> labeler) {
        VideoTrackDialog instance = new VideoTrackDialog();
        // Items and the current choice are read on the new instance before setArguments. This
        // works because neither call here touches the arguments.
        Selection selection = instance.buildSelection(instance.getCurrentSelection(playerViewHolder), instance.loadItems(playerViewHolder), labeler, allowDisable);
        instance.prepareSelection(playerViewHolder);

        // Pass all options to the dialog.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("allowDisable", allowDisable);
        args.putStringArray("items", selection.items);
        // selectedIndex comes from buildSelection, which was given the getSelectedSubtitle result
        // and the list in the order returned by getSubtitleTracks.
        args.putInt("selected", selection.selectedIndex);
        instance.setArguments(args);

        return instance;
    }

    @Override
    protected List<SubtitleTrack> loadItems(PlayerViewHolder playerViewHolder) {
        return playerViewHolder.getPlayerController().getSubtitleTracks();
    }

    @Override
    protected void applySelection(PlayerViewHolder playerViewHolder, SubtitleTrack subtitleTrack) {
        playerViewHolder.getPlayerController().setSubtitleTrack(subtitleTrack);
    }

    protected SubtitleTrack getCurrentSelection(PlayerViewHolder playerViewHolder) {
        // Whatever getSelectedSubtitle returns is the value passed to buildSelection as the
        // current choice.
        return playerViewHolder.getPlayerController().getSelectedSubtitle();
    }
}
