/*
 * Builds a selection dialog over the player's audio tracks, by default listing only tracks that
 * report themselves supported. newInstance filters the tracks on a throwaway instance. buildDialog
 * then creates the returned dialog and computes labels and the selected index from the
 * controller's selected audio track. It stores the filter flag under show_selected so that later
 * calls to loadItems repeat the same filtering. A chosen track is passed to the controller's
 * setAudioTrack.
 */
package com.branovex.sdk.playerui.dialog;

import android.os.Bundle;

import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.utils.Converter;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

public class TrackSelectionDialog extends BaseSelectionDialog<AudioTrack> {

    private static TrackSelectionDialog buildDialog(PlayerViewHolder playerViewHolder, String title, boolean allowDisable, List<AudioTrack> items, Converter<AudioTrack, String> labeler, boolean showNotSelectable) {

        TrackSelectionDialog instance = new TrackSelectionDialog();
        Selection selection = instance.buildSelection(instance.getCurrentSelection(playerViewHolder), items, labeler, allowDisable);
        instance.prepareSelection(playerViewHolder);

        // Pass all options to the dialog.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("allowDisable", allowDisable);
        args.putStringArray("items", selection.items);
        args.putInt("selected", selection.selectedIndex);
        // The flag is stored under show_selected, the key that both loadItems and
        // loadFilteredItems read back.
        args.putBoolean("show_selected", showNotSelectable);
        instance.setArguments(args);

        return instance;
    }

    public static TrackSelectionDialog newInstance(PlayerViewHolder playerViewHolder, String title, boolean allowDisable, boolean showNotSelectable, Converter<AudioTrack, String> labeler) throws MediaCodecUtil.DecoderQueryException {

        TrackSelectionDialog instance = new TrackSelectionDialog();
        // This instance only runs loadFilteredItems. Its arguments are still null, so only the
        // showNotSelectable parameter steers the filtering.
        List<AudioTrack> trackList = instance.loadFilteredItems(playerViewHolder, showNotSelectable);
        return buildDialog(playerViewHolder, title, allowDisable, trackList, labeler, showNotSelectable);
    }

    @Override
    protected List<AudioTrack> loadItems(PlayerViewHolder playerViewHolder) {
        // Requires arguments to be set, as newInstance does. On a fragment without arguments,
        // getArguments() is null and this line throws.
        boolean showNotSelectable = getArguments().getBoolean("show_selected", false);
        return loadFilteredItems(playerViewHolder, showNotSelectable);
    }

    protected List<AudioTrack> loadFilteredItems(PlayerViewHolder playerViewHolder, boolean showNotSelectable) {
        List<AudioTrack> tracks = playerViewHolder.getPlayerController().getAudioTracks();
        // Filtering is on unless either the argument or the stored "show_selected" value is true.
        // Only tracks whose isSupported returns true are then kept.
        if (!(showNotSelectable || (getArguments() != null && getArguments().getBoolean("show_selected", false)))) {
            // Example: tracks A (supported), B (unsupported) and C (whose check throws) give [A].
            // With the flag on, all three come back.
            List<AudioTrack> result = new ArrayList<AudioTrack>();
            for (AudioTrack track : tracks) {
                try {
                    if (track.isSupported()) {
                        result.add(track);
                    }
                } catch (MediaCodecUtil.DecoderQueryException e) {
                    // Skip
                }
            }
            return result;
        } else {
            // The controller's list is returned itself rather than a copy.
            return tracks;
        }
    }

    @Override
    protected void applySelection(PlayerViewHolder playerViewHolder, AudioTrack audioTrack) {
        playerViewHolder.getPlayerController().setAudioTrack(audioTrack);
    }

    protected AudioTrack getCurrentSelection(PlayerViewHolder playerViewHolder) {
        return playerViewHolder.getPlayerController().getSelectedAudioTrack();
    }
}
