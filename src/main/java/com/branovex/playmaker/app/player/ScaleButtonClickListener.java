/*
 * A debounced click handler that forwards scale-button clicks to the fullscreen activity's
 * onSelectScaleClick. The base class ignores clicks that arrive in quick succession.
 */
package com.branovex.playmaker.app.player;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class ScaleButtonClickListener extends DebouncingOnClickListener {
    final PlayerFullscreenActivity$$ViewBinder binder;
    final PlayerFullscreenActivity activity;

    ScaleButtonClickListener(PlayerFullscreenActivity$$ViewBinder binder, PlayerFullscreenActivity activity) {
        this.binder = binder;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onSelectScaleClick();
    }
}
