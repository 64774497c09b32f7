/*
 * Sets the view's visibility around runs of the hide animator: visible whenever a run starts, and
 * GONE after a run that ends off-screen.
 */
package com.branovex.sdk.playerui;

import android.animation.Animator;
import android.view.Gravity;
import android.view.View;

class HideShowAnimatorListener implements Animator.AnimatorListener {
    final AutoHideController owner;

    HideShowAnimatorListener(AutoHideController owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        owner.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // After a forward BOTTOM run the translation is positive, for example 220, so the view is
        // removed. A reversed run that ends at 0 keeps it visible.
        if (owner.gravity == Gravity.BOTTOM ? owner.view.getTranslationY() > 0 : owner.view.getTranslationY() < 0) {
            owner.view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // no op
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // no op
    }
}
