/*
 * Runnable that captures one video size change (width, height, unapplied rotation and pixel aspect
 * ratio) and forwards those values to the owner renderer's videoEventListener when it runs.
 */
package com.branovex.sdk.oma;

class VideoSizeChangedNotifier implements Runnable {
    final VideoRenderer owner;
    final int width;
    final int height;
    final int unappliedRotationDegrees;
    final float pixelWidthHeightRatio;

    VideoSizeChangedNotifier(VideoRenderer owner, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    @Override public void run() {
        owner.videoEventListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }
}
