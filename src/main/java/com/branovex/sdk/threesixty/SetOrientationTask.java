/*
 * Carries one orientation to the view's renderer, which adopts this exact instance when the queued
 * task runs.
 */
package com.branovex.sdk.threesixty;

class SetOrientationTask implements Runnable {
    final VrView view;
    final Quaternion orientation;

    SetOrientationTask(VrView view, Quaternion orientation) {
        this.view = view;
        this.orientation = orientation;
    }

    @Override
    public void run() {
        this.view.renderer.setOrientation(orientation);
    }
}
