/*
 * Debounced listener for the play-pause control of PlayerFullscreenActivity. It hands the tapped
 * view to onControlsClicked, and that method picks the action from the view; the binder given at
 * construction is also kept.
 */
package com.branovex.playmaker.app.player;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class PlayPauseClickListener extends DebouncingOnClickListener {
    final PlayerFullscreenActivity$$ViewBinder binder;
    final PlayerFullscreenActivity activity;

    PlayPauseClickListener(PlayerFullscreenActivity$$ViewBinder binder, PlayerFullscreenActivity activity) {
        this.binder = binder;
        this.activity = activity;
    }

    /**
     * The clicked view is forwarded, so one activity handler serves every bound control. Repeat
     * taps are debounced.
     */
    @Override
    public void doClick(View view) {
        activity.onControlsClicked(view);
    }
}
