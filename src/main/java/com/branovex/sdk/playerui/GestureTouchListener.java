/*
 * Passes touches to the gesture detector only while the owner's shownOnStart is set; otherwise the
 * detector is skipped and the touch is reported unconsumed.
 */
package com.branovex.sdk.playerui;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

class GestureTouchListener implements View.OnTouchListener {
    final PlayerControlsView owner;
    final GestureDetectorCompat gestureDetector;

    GestureTouchListener(PlayerControlsView owner, GestureDetectorCompat gestureDetector) {
        this.owner = owner;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return owner.shownOnStart && gestureDetector.onTouchEvent(event);
    }
}
