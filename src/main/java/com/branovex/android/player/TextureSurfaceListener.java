/*
 * Wraps a TextureView's SurfaceTexture in a Surface for the player view and its controller, and
 * tears that Surface down when the texture goes away.
 */
package com.branovex.android.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

class TextureSurfaceListener implements TextureView.SurfaceTextureListener {
    final PlayerView playerView;

    TextureSurfaceListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is created on each availability, and this listener releases it on
        // destruction.
        playerView.surface = new Surface(surfaceTexture);
        playerView.updateVisibility();

        final PlayerController pc = playerView.playerController;
        if (pc != null) {
            pc.setVideoSurface(playerView.surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Detach the surface from the player
        final PlayerController pc = playerView.playerController;
        if (pc != null) {
            // Detaching first keeps the player from rendering into a released surface.
            pc.setVideoSurface((Surface) null);
        }

        // Release the surface created for this texture
        if (playerView.surface != null) {
            playerView.surface.release();
            playerView.surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
