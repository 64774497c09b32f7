/*
 * GVR view that owns a VrRenderer and forwards orientation and drag input to it with queueEvent
 * instead of calling it directly. It also relays the renderer's SurfaceTexture creation and
 * destruction to one optional TextureView.SurfaceTextureListener.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.google.vr.sdk.base.GvrView;

public class VrView extends GvrView implements OrientationListener {
    final VrRenderer renderer;

    private TextureView.SurfaceTextureListener surfaceTextureListener;

    public VrView(Context context) {
        this(context, null);
    }

    public VrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLES 2.0 is requested before setRenderer, matching the renderer's GLES20 shaders and
        // external texture.
        this.setEGLContextClientVersion(2);
        this.renderer = new VrRenderer(this);
        this.setRenderer(renderer);
    }

    void dispatchSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (this.surfaceTextureListener != null) {
            this.surfaceTextureListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    boolean dispatchSurfaceDestroyed(SurfaceTexture surfaceTexture) {
        if (this.surfaceTextureListener != null) {
            return this.surfaceTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
        }

        // Without a listener this returns true, and VrRenderer then does not release the
        // SurfaceTexture itself.
        return true;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setOrientation(Quaternion orientation) {
        // The caller's quaternion is handed over as it is, and the renderer then overwrites its
        // fields each frame.
        queueEvent(new SetOrientationTask(this, orientation));
    }

    void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {
        this.surfaceTextureListener = surfaceTextureListener;
    }

    @Override
    public void onDrag(double deltaX, double deltaY) {
        queueEvent(new DragTask(this, deltaX, deltaY));
    }
}
