// Stand-in for the Google VR SDK (com.google.vr.sdk.base): only what this project uses.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

/**
 * One eye of a frame: which eye, and its viewport. The field of view is 90 degrees vertically,
 * widened or narrowed horizontally to the viewport's shape.
 */
public class Eye {
    private static final float HALF_FOV_DEGREES = 45f;

    private final int type;
    private final Viewport viewport = new Viewport();

    Eye(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Column-major projection matrix for this eye's view. */
    public float[] getPerspective(float zNear, float zFar) {
        // The field of view is fixed here, so only the viewport's shape changes the result; the
        // library takes it from the viewer's lens parameters.
        float top = (float) Math.tan(Math.toRadians(HALF_FOV_DEGREES)) * zNear;
        float aspect = viewport.height > 0 ? (float) viewport.width / viewport.height : 1f;
        float right = top * aspect;
        float[] perspective = new float[16];
        Matrix.frustumM(perspective, 0, -right, right, -top, top, zNear, zFar);
        return perspective;
    }

    /**
     * Package-private here; the library's Eye.getViewport is public.
     */
    Viewport getViewport() {
        return viewport;
    }

    /** The eye types. */
    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }
}
