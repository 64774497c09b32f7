/*
 * Links the VrView's texture lifecycle to PlayerView360's surface field and player controller.
 * When the texture becomes available it wraps it in a Surface, stores it on the view and gives it
 * to the controller; when destroyed it first detaches the controller, then releases and clears the
 * Surface. Returning true lets the TextureView release its SurfaceTexture itself.
 */
package com.branovex.sdk.threesixty;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

class PlayerViewSurfaceListener implements TextureView.SurfaceTextureListener {

    final PlayerView360 playerView;

    PlayerViewSurfaceListener(PlayerView360 playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Shared with releaseView, which releases this same field when the view is torn down
        // first.
        this.playerView.surface = new Surface(surface);
        if (this.playerView.playerController != null) {
            this.playerView.playerController.setVideoSurface(playerView.surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.playerView.playerController != null) {
            this.playerView.playerController.setVideoSurface((Surface) null);
        }

        if (this.playerView.surface != null) {
            this.playerView.surface.release();
            this.playerView.surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
