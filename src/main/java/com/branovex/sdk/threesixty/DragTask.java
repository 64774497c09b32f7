/*
 * Carries one drag delta to the view's renderer and applies it when the queued task runs.
 */
package com.branovex.sdk.threesixty;

class DragTask implements Runnable {
    final VrView view;
    final double deltaX;
    final double deltaY;

    DragTask(VrView view, double deltaX, double deltaY) {
        this.view = view;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    @Override
    public void run() {
        this.view.renderer.onDrag(deltaX, deltaY);
    }
}
