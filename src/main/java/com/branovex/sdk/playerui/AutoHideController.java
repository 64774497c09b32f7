/*
 * Shows and hides a single view, either instantly or by sliding it past its top or bottom edge,
 * and hides it automatically after a timeout. The visible flag, not the view's actual visibility,
 * decides whether show and hide requests act. A private Handler posts a delayed message that ends
 * in hideAnimated(false), and each new schedule replaces the pending one. One slide animator is
 * built on the first animated hide and reused. Playing it forward hides the view, reversing it
 * brings the view back, and HideShowAnimatorListener sets visibility at its start and end.
 */
package com.branovex.sdk.playerui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.WeakReference;

/**
 * Utility class that handles animating and hiding
 * parts of the player user interface.
 */
public class AutoHideController implements VisibilityControl {
    /**
     * The view to automatically hide.
     */
    final View view;
    private final HideHandler handler;
    /**
     * Built lazily on the first animated hide and then kept, so later changes to gravity, duration
     * or view height do not reach it.
     */
    private ObjectAnimator fadeAnimator;
    /**
     * Logical visibility, which flips as soon as a show or hide begins, before any animation
     * finishes.
     */
    private boolean visible;
    private int autoHideTimeout = 5000;
    private boolean autoHideEnabled = true;
    private boolean animateEnabled = true;
    private int animationDuration = 200;
    int gravity = Gravity.BOTTOM;

    public AutoHideController(View view) {
        this.view = view;
        this.handler = new HideHandler(view.getContext(), this);
        this.visible = view.getVisibility() == View.VISIBLE;

        // Field initializers have already run, so an initially visible view is scheduled with the
        // default 5000 ms. Setters called after construction do not change this first schedule.
        if (autoHideEnabled && isVisible()) {
            handler.scheduleHide(autoHideTimeout);
        }
    }

    @Override
    public void show() {
        // Only cancels the pending timed hide; the view's visibility is left as it is.
        handler.cancelHide();
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    public void showAnimated(boolean onStart) {
        if (!visible) {
            visible = true;
            // The animator exists only after an animated hide. Until then, the view is simply made
            // visible.
            if (animateEnabled && fadeAnimator != null) {
                this.view.setVisibility(View.VISIBLE);
                // Run the hide animation backwards to slide the view in
                fadeAnimator.reverse();
            } else {
                this.view.setVisibility(View.VISIBLE);
            }

            // Every show restarts the countdown, 5000 ms by default.
            if (autoHideEnabled) {
                handler.scheduleHide(autoHideTimeout);
            }
        }
    }

    @Override
    public void hide() {
        // Instead of hiding now, this starts or restarts the countdown, and only while the
        // controller counts as visible.
        if (autoHideEnabled && isVisible()) {
            handler.scheduleHide(autoHideTimeout);
        }
    }

    public void setAutoHideTimeout(int timeoutMillis) {
        this.autoHideTimeout = timeoutMillis;
    }

    @Override
    public void hideAnimated(boolean onStart) {
        if (visible) {
            visible = false;

            // Only onStart hides may animate. Every other hide, including the timed one, sets GONE
            // at once.
            if (onStart) {
                if (fadeAnimator == null) {
                    fadeAnimator = createHideAnimator();
                }

                if (animateEnabled && fadeAnimator != null) {
                    fadeAnimator.start();
                } else {
                    this.view.setVisibility(View.GONE);
                }
            } else {
                this.view.setVisibility(View.GONE);
            }

            // Any pending timed hide is dropped because the view is already hidden.
            handler.cancelHide();
        }
    }

    protected ObjectAnimator createHideAnimator() {
        // A negative duration disables animation. The null result makes hideAnimated fall back to
        // GONE, and creation is tried again on the next animated hide.
        if (animationDuration < 0) {
            return null;
        }

        // The offset is measured when the animator is built. For a 120 px tall view, BOTTOM slides
        // to +220 and TOP to -220, which is 100 px beyond its height.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                view, "translationY", gravity == Gravity.BOTTOM ? view.getHeight() + 100 : -view.getHeight() - 100
        ).setDuration(animationDuration);
        animator.addListener(new HideShowAnimatorListener(this));
        return animator;
    }

    public void setGravity(int gravity) {
        // Only these two values are accepted because the animator and its listener distinguish
        // BOTTOM from everything else.
        if (gravity != Gravity.TOP && gravity != Gravity.BOTTOM) {
            throw new IllegalArgumentException("Currently only Gravity.TOP and Gravity.BOTTOM are supported!");
        }
        this.gravity = gravity;
    }

    public void setAnimateEnabled(boolean animateEnabled) {
        this.animateEnabled = animateEnabled;
    }

    public void setAutoHideEnabled(boolean autoHideEnabled) {
        this.autoHideEnabled = autoHideEnabled;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Static, with a weak reference, so pending messages do not keep the controller or its view
     * alive.
     */
    private static class HideHandler extends Handler {
        private final WeakReference<AutoHideController> controller;
        private final AccessibilityManager accessibilityManager;

        HideHandler(Context context, AutoHideController controller) {
            this.controller = new WeakReference<>(controller);
            this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }

        void cancelHide() {
            removeMessages(0);
        }

        void scheduleHide(int autoHideTimeoutMillis) {
            // A timeout of zero or less schedules nothing and leaves any pending message in place.
            if (autoHideTimeoutMillis <= 0) {
                return;
            }
            // Touch exploration also leaves any pending message in place.
            if (accessibilityManager.isTouchExplorationEnabled()) {
                // Do not auto hide if touch exploration is enabled
                return;
            }
            // Removing the old message first keeps at most one timed hide pending.
            cancelHide();
            sendMessageDelayed(obtainMessage(0), autoHideTimeoutMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            AutoHideController controller = this.controller.get();
            // The controller has been garbage collected, so the message is dropped.
            if (controller == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Timed hides never animate.
                    controller.hideAnimated(false);
                    break;
            }
        }
    }

}
