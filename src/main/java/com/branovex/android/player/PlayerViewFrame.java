/*
 * A frame layout that sizes itself to the aspect-corrected dimensions the player view computes,
 * and reveals the video container once an aspect ratio is known.
 */
package com.branovex.android.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

class PlayerViewFrame extends FrameLayout {
    final PlayerView playerView;

    PlayerViewFrame(PlayerView playerView, Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.playerView = playerView;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        final Pair<Integer, Integer> size = playerView.computeAspectSize(w, h);

        // A second pass with EXACTLY specs runs only when the computed size differs, forcing the
        // frame and its children to that size; an equal size keeps the first result.
        if (w != size.first || h != size.second) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(size.first, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size.second, MeasureSpec.EXACTLY)
            );
        }

        // The container stays hidden until a nonzero aspect ratio exists, and once shown it is not
        // hidden again here.
        if (playerView.aspectRatio != 0.0f && playerView.videoContainer.getVisibility() == INVISIBLE) {
            // Update visibility if needed
            playerView.videoContainer.setVisibility(View.VISIBLE);
        }
    }
}
