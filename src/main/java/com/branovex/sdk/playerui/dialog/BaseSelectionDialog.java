/*
 * Shows a single-choice dialog built from fragment arguments and maps the tapped row back to an
 * option. buildSelection turns options into labels and a checked row. The arguments must carry
 * those labels and that row under the keys onCreateDialog reads, together with the allowDisable
 * flag. onClick loads the options again from the player view given to prepareSelection, then
 * shifts the row by one when a disabled row leads. The player view is held weakly, so once it is
 * gone a click only dismisses.
 */
package com.branovex.sdk.playerui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.branovex.android.player.PlayerViewHolder;
import com.branovex.utils.Converter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A single-choice list of the player's options of one kind (qualities, audio tracks, subtitles,
 * scaling modes). The arguments hold the title, whether a "disabled" choice leads the list, the
 * item labels and the selected index. A click applies the chosen item to the player view given to
 * {@link #prepareSelection(PlayerViewHolder)} and closes the dialog.
 *
 * @param <T> the type of the options
 */
public abstract class BaseSelectionDialog<T> extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Held weakly, like the player objects of the controls that open the dialog.
     */
    private WeakReference<PlayerViewHolder> playerViewHolder;

    /**
     * Labels of the options and the index of the current one (-1 when none of them is current).
     */
    protected static class Selection {
        public final String[] items;
        public final int selectedIndex;

        Selection(String[] items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Labels the items. With allowDisable the list starts with the label of null (the disabled or
     * automatic choice), which is current when current is null.
     */
    protected Selection buildSelection(T current, List<T> items, Converter<T, String> labeler, boolean allowDisable) {
        // Row index equals option index plus offset; e.g. with allowDisable the options [A, B, C]
        // give the labels [label of null, A, B, C], and B sits on row 2.
        final int offset = allowDisable ? 1 : 0;
        final String[] labels = new String[items.size() + offset];
        if (allowDisable) {
            labels[0] = labeler.convert(null);
        }
        for (int i = 0; i < items.size(); i++) {
            labels[i + offset] = labeler.convert(items.get(i));
        }

        int selected;
        if (current == null) {
            // Without a disabled row a null current has no row of its own, so no row is checked.
            selected = allowDisable ? 0 : -1;
        } else {
            // indexOf compares with equals and finds the first match, so duplicate options always
            // select the earlier row; a current value missing from the list gives -1, which is
            // left unshifted.
            selected = items.indexOf(current);
            if (selected != -1) {
                selected += offset;
            }
        }
        return new Selection(labels, selected);
    }

    /**
     * Sets the player view the chosen item is applied to.
     */
    protected void prepareSelection(PlayerViewHolder playerViewHolder) {
        // Only the latest holder is kept; a second call replaces the first.
        this.playerViewHolder = new WeakReference<>(playerViewHolder);
    }

    /**
     * Returns the options, in the order of the labels.
     */
    protected abstract List<T> loadItems(PlayerViewHolder playerViewHolder);

    /**
     * Applies the chosen option; null is the disabled or automatic choice.
     */
    protected abstract void applySelection(PlayerViewHolder playerViewHolder, T item);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before the dialog is created; a missing "selected" value gives
        // -1, which leaves every row unchecked.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setSingleChoiceItems(args.getStringArray("items"), args.getInt("selected", -1), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final PlayerViewHolder holder = playerViewHolder != null ? playerViewHolder.get() : null;
        if (holder != null) {
            // The options are loaded again, so the choice is applied to the player's current list.
            final int index = getArguments().getBoolean("allowDisable", false) ? which - 1 : which;
            final List<T> items = loadItems(holder);
            // A tapped row has which of 0 or more, so a negative index only arises from the
            // allowDisable shift.
            if (index < 0) {
                applySelection(holder, null);
            } else if (index < items.size()) {
                applySelection(holder, items.get(index));
            }
        }
        // Dismisses on every click, even when the holder is gone and nothing was applied.
        dismiss();
    }
}
