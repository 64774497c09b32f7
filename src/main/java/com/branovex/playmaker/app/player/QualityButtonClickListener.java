/*
 * A debounced click handler that forwards quality-button clicks to the fullscreen activity's
 * onSelectQualityClick. The base class ignores clicks that arrive in quick succession.
 */
package com.branovex.playmaker.app.player;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class QualityButtonClickListener extends DebouncingOnClickListener {
    final PlayerFullscreenActivity$$ViewBinder binder;
    final PlayerFullscreenActivity activity;

    QualityButtonClickListener(PlayerFullscreenActivity$$ViewBinder binder, PlayerFullscreenActivity activity) {
        this.binder = binder;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onSelectQualityClick();
    }
}
