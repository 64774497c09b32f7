/*
 * Offers three scaling modes, numbered 0 to 2, as a dialog without a disable option, and writes
 * the choice to the view holder's scaling mode.
 */
package com.branovex.sdk.playerui.dialog;

import android.os.Bundle;

import com.branovex.android.player.PlayerViewHolder;
import com.branovex.utils.Converter;

import java.util.Arrays;
import java.util.List;

public class ScalingModeDialog extends BaseSelectionDialog<Integer> {


    /**
     * Indexed by mode number: LabelConverter maps 0 to Fit, 1 to Crop and 2 to Stretch.
     */
    private static final String[] LABELS = new String[]{"Fit", "Crop", "Stretch"};

    public static ScalingModeDialog newInstance(PlayerViewHolder playerViewHolder, String title, Converter<Integer, String> labeler) {
        ScalingModeDialog instance = new ScalingModeDialog();
        Selection selection = instance.buildSelection(instance.getCurrentSelection(playerViewHolder), instance.loadItems(playerViewHolder), labeler, false);
        instance.prepareSelection(playerViewHolder);

        // Pass all options to the dialog.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("allowDisable", false);
        args.putStringArray("items", selection.items);
        args.putInt("selected", selection.selectedIndex);
        instance.setArguments(args);

        return instance;
    }

    @Override
    protected List<Integer> loadItems(PlayerViewHolder playerViewHolder) {
        return Arrays.asList(0, 1, 2);
    }

    public static class LabelConverter implements Converter<Integer, String> {
        @Override
        public String convert(Integer input) {
            // Input must be 0 to 2. A value of 3 throws ArrayIndexOutOfBoundsException, and null
            // throws NullPointerException when unboxed.
            return LABELS[input];
        }
    }

    @Override
    protected void applySelection(PlayerViewHolder playerViewHolder, Integer integer) {
        playerViewHolder.setScalingMode(integer);
    }

    protected Integer getCurrentSelection(PlayerViewHolder playerViewHolder) {
        // The holder's current scaling mode, boxed to Integer, is the value buildSelection
        // receives as the current choice.
        return playerViewHolder.getScalingMode();
    }
}
