// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import android.graphics.Point;

/** Of the default selector, this build's code uses only the viewport computation. */
public final class DefaultTrackSelector {

    /**
     * This stub cannot be built, unlike ExoPlayer's selector, which has public constructors and
     * selects tracks by its parameters.
     */
    private DefaultTrackSelector() {
    }

    /**
     * The largest size of a video with the given aspect that fits the viewport. When the
     * orientation may change, the viewport is turned to match the video's orientation first.
     */
    public static Point getMaxVideoSizeInViewport(boolean orientationMayChange, int viewportWidth,
            int viewportHeight, int videoWidth, int videoHeight) {
        if (orientationMayChange && ((videoWidth > videoHeight) != (viewportWidth > viewportHeight))) {
            int tempViewportWidth = viewportWidth;
            viewportWidth = viewportHeight;
            viewportHeight = tempViewportWidth;
        }
        if (videoWidth * viewportHeight >= videoHeight * viewportWidth) {
            // The video is wider than the viewport: its width fills the viewport.
            return new Point(viewportWidth, ceilDivide(viewportWidth * videoHeight, videoWidth));
        } else {
            return new Point(ceilDivide(viewportHeight * videoWidth, videoHeight), viewportHeight);
        }
    }

    private static int ceilDivide(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }
}
