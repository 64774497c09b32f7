/*
 * Player view that shows video on a VrView kept in the inherited surfaceView field; ensureVrView
 * builds it once and attaches PlayerViewSurfaceListener, which hands its texture's Surface to the
 * player controller. ensureSurface requires VrPlugin.sLoaded, then applies stereo mode and the
 * close listener, adds the view filling the frame, and registers it for touch and sensor
 * orientation. Stereo mode and the close listener live in fields so they can be set before the
 * VrView exists and applied when it is built. releaseView detaches the controller, releases the
 * Surface, removes the view and unregisters sensors before calling the superclass.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.branovex.android.player.PlayerView;
import com.branovex.utils.Logger;
import com.google.vr.sdk.base.GvrView;

/**
 * Entry point for a 360 degree video view.
 *
 */

public class PlayerView360 extends PlayerView {
    /**
     * Cached setting applied to the VrView when built; the getter prefers the live view's value.
     */
    private boolean stereoMode = false;
    /**
     * Package-private so CloseButtonRunnable can read the current listener at click time.
     */
    OnCloseButtonClickListener closeButtonListener;
    private final InteractionHandler interactionHandler;
    private TextureView.SurfaceTextureListener surfaceListener = new PlayerViewSurfaceListener(this);

    public PlayerView360(Context context) {
        this(context, null);
    }

    public PlayerView360(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView360(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.interactionHandler = new InteractionHandler(context);
    }

    /**
     * The VrView is built once and reused until releaseView clears surfaceView.
     */
    private void ensureVrView() {
        if (surfaceView == null) {
            VrView videoSurface = new VrView(getContext());
            videoSurface.setSurfaceTextureListener(surfaceListener);
            surfaceView = videoSurface;
        }
    }

    /**
     * Requires surfaceView to be a non-null VrView; a null listener clears the view's close
     * action.
     */
    private void updateCloseButtonListener() {
        ((VrView) surfaceView).setOnCloseButtonListener(closeButtonListener != null ? new CloseButtonRunnable(this) : null);
    }

    @Override
    public void releaseView() {
        // The controller is detached before the Surface is released so playback never targets a
        // released Surface, and clearing surfaceView makes the next ensureVrView build a fresh
        // view.
        VrView videoSurface = (VrView) surfaceView;
        if (videoSurface != null) {
            videoSurface.shutdown();
            if (surface != null) {
                if (this.playerController != null) {
                    this.playerController.setVideoSurface((Surface) null);
                }

                surface.release();
                surface = null;
            }

            removeView(videoSurface);
            surfaceView = null;
        }

        this.interactionHandler.unregister();
        super.releaseView();
    }

    @Override
    protected void ensureSurface() {
        // Throws when the 360 plugin was not registered before use.
        if (!VrPlugin.sLoaded) {
            String msg = "360 Plugin is not registered! Please call PlayerSDK.register(new ThreesixtyPlugin()) before you initialize the SDK";
            Logger.error("PlayerView360", msg);
            throw new RuntimeException(msg);
        } else {
            this.ensureVrView();
            VrView videoSurface = (VrView) this.surfaceView;
            videoSurface.setStereoModeEnabled(this.stereoMode);
            this.updateCloseButtonListener();
            // -1 is MATCH_PARENT for both sides, and index 0 puts the video beneath any other
            // children.
            this.addView(videoSurface, 0, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            this.interactionHandler.register(videoSurface);
        }
    }

    /**
     * Can create the VrView without adding it to the layout.
     */
    public GvrView getGvrView() {
        this.ensureVrView();
        return (VrView) this.surfaceView;
    }

    public boolean getStereoModeEnabled() {
        VrView videoView = (VrView) this.surfaceView;
        return videoView != null ? videoView.getStereoModeEnabled() : this.stereoMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true so every touch is consumed here and feeds the drag rotation.
        this.interactionHandler.onTouch(event);
        return true;
    }

    public void setOnCloseButtonClickListener(OnCloseButtonClickListener listener) {
        this.closeButtonListener = listener;
        // Before the view exists the listener is only stored; ensureSurface applies it later.
        if (this.surfaceView != null) {
            this.updateCloseButtonListener();
        }

    }

    public void setStereoModeEnabled(boolean enabled) {
        VrView videoView = (VrView) this.surfaceView;
        this.stereoMode = enabled;
        if (videoView != null) {
            videoView.setStereoModeEnabled(enabled);
        }

    }

    public interface OnCloseButtonClickListener {
        void onCloseButtonClick();
    }
}
