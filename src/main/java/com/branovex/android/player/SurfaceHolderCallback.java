/*
 * Keeps the player view's surface field and the controller's video surface in step with the
 * creation and destruction of a SurfaceView surface.
 */
package com.branovex.android.player;

import android.view.Surface;
import android.view.SurfaceHolder;

class SurfaceHolderCallback implements SurfaceHolder.Callback {
    final PlayerView playerView;

    SurfaceHolderCallback(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is stored before visibility is updated, so the view sees the new surface.
        playerView.surface = holder.getSurface();
        playerView.updateVisibility();

        final PlayerController pc = playerView.playerController;
        if (pc != null) {
            pc.setVideoSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        final PlayerController pc = playerView.playerController;
        if (pc != null) {
            // The player is detached before the field is cleared. The surface is not released
            // here, because the holder supplies it.
            pc.setVideoSurface((Surface) null);
        }
        playerView.surface = null;
    }
}
