// Stand-in for the Google VR SDK (com.google.vr.sdk.base): only what this project uses.
package com.google.vr.sdk.base;

/** The head pose of a frame. This stand-in has no head tracking: the pose is the identity. */
public class HeadTransform {
    private final float[] quaternion = {0f, 0f, 0f, 1f};

    /** Writes the head rotation as x, y, z, w at the offset. */
    public void getQuaternion(float[] out, int offset) {
        System.arraycopy(quaternion, 0, out, offset, 4);
    }
}
