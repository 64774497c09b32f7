/*
 * Registers a fresh padding listener on the chart layout's parent when the layout attaches to a
 * window and removes it on detach, so padding only tracks the parent while the overlay is
 * attached.
 */
package com.branovex.debug;

import android.view.View;

class ChartLayoutListener implements View.OnAttachStateChangeListener {
    final ChartControllerFactory.ChartController owner;

    ChartLayoutListener(ChartControllerFactory.ChartController chartController) {
        this.owner = chartController;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        owner.layoutListener = owner.new PaddingLayoutListener();
        if (owner.chartLayout.getParent() instanceof View) {
            // In order to receive bounds changes the parent which we want to align 'padding' must be a view
            ((View) owner.chartLayout.getParent()).addOnLayoutChangeListener(owner.layoutListener);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // The same instance stored on attach is removed here, then cleared.
        if (owner.chartLayout.getParent() instanceof View) {
            ((View) owner.chartLayout.getParent()).removeOnLayoutChangeListener(owner.layoutListener);
        }
        owner.layoutListener = null;
    }
}
