/*
 * Stereo renderer that streams images into the scene's external texture and turns head tracking
 * and drags into view changes. onSurfaceCreated builds the VrScene and a SurfaceTexture on the
 * scene's texture, then hands the SurfaceTexture to the view's listener. Frame callbacks set a
 * flag that onNewFrame consumes by latching the newest image. Each onNewFrame copies the head
 * quaternion into orientation, rebuilds the view matrix and applies the drag accumulated since the
 * previous frame.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.WindowManager;

import com.branovex.utils.Logger;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

class VrRenderer implements GvrView.StereoRenderer, SurfaceTexture.OnFrameAvailableListener {
    private VrScene scene;
    private SurfaceTexture surfaceTexture;
    /**
     * Set by the frame callback and cleared in onNewFrame and onSurfaceCreated. Every access holds
     * this object's lock.
     */
    private boolean frameAvailable = false;

    /**
     * onNewFrame overwrites this object in place. setOrientation swaps in the caller's instance,
     * which later frames then overwrite.
     */
    private Quaternion orientation = new Quaternion();
    private final float[] headRotation = new float[16];
    /**
     * Drag degrees summed between frames; onNewFrame passes them to the scene and then zeroes
     * them.
     */
    private double yaw = 0;
    private double roll = 0;
    private VrView view;

    VrRenderer(VrView view) {
        this.view = view;
    }

    public void onDrag(double deltaX, double deltaY) {

        // Drags have no effect while stereo mode is enabled.
        if (!this.view.getStereoModeEnabled()) {
            this.yaw += deltaX;
            this.roll += deltaY;
        }
    }

    public void setOrientation(Quaternion orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onDrawEye(Eye eye) {

        if (scene != null) {
            this.scene.drawEye(eye);
        }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {

        // The first four floats are read as x, y, z, w and copied into the orientation object.
        headTransform.getQuaternion(this.headRotation, 0);
        this.orientation.set(this.headRotation[0], this.headRotation[1],
                this.headRotation[2], this.headRotation[3]);

        // Latches at most one image per frame. A callback that arrives meanwhile waits for the
        // lock and sets the flag again after it is cleared.
        synchronized (this) {
            if (frameAvailable && surfaceTexture != null) {
                surfaceTexture.updateTexImage();
                frameAvailable = false;
            }
        }

        if (this.scene != null) {
            this.scene.updateViewMatrix(this.orientation);

            this.scene.rotate((float) yaw, (float) roll);

            // The deltas are cleared only when a scene exists, so drags made before the surface
            // exists carry over to the first frame.
            roll = 0;
            yaw = 0;
        }
    }

    @Override
    public void onRendererShutdown() {
        // The listener is detached first, so no frame callback reaches this renderer during
        // teardown.
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }

        if (view != null) {
            // The SurfaceTexture is released here only when dispatch returns false. With no
            // listener, dispatch returns true and it is not released here.
            if (!view.dispatchSurfaceDestroyed(surfaceTexture)) {
                surfaceTexture.release();
            }
        }

        surfaceTexture = null;

        if (this.scene != null) {
            this.scene.reset();
        }
        this.scene = null;

        view = null;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {

        // The default display from the window service is passed to the scene that is built below.
        WindowManager wm = (WindowManager) this.view.getContext().getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            this.scene = new VrScene(wm.getDefaultDisplay());
            // Seeds the view matrix so that a draw before the first onNewFrame has a defined view.
            this.scene.updateViewMatrix(this.orientation);

            // The SurfaceTexture feeds images into the scene's external texture, found by its GL
            // id.
            surfaceTexture = new SurfaceTexture(this.scene.getTexture().id);
            surfaceTexture.setOnFrameAvailableListener(this);

            view.dispatchSurfaceAvailable(surfaceTexture, 0, 0);

            synchronized (this) {
                frameAvailable = false;
            }

        } else {
            Logger.error("CardboardVideoRender", "WINDOW_SERVICE not available. Can not create VR scene!");
        }
    }
}
