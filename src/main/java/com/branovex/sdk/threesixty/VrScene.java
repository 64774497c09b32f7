/*
 * Holds the GL objects for drawing a textured mesh and computes the per-eye transform.
 * updateViewMatrix turns the head quaternion into viewMatrix and then premultiplies the drag
 * orientation. rotate folds drag deltas into that drag orientation, about axes read from
 * viewMatrix, so its effect shows at the next updateViewMatrix. drawEye combines viewMatrix with a
 * fixed model rotation and a projection, then draws through ExternalTextureProgram. Construction
 * creates GL objects and so needs a current context.
 */
package com.branovex.sdk.threesixty;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Display;

import com.google.vr.sdk.base.Eye;

class VrScene {
    private final Display display;
    private final SphereMesh renderer;
    private ExternalTexture texture;
    private ExternalTextureProgram shaderProgram;

    private float[] viewMatrix = new float[16];
    /**
     * Built on the first monocular draw and cached.
     */
    private float[] projectionMatrix;

    /**
     * Accumulated drag rotation. It starts as the identity, because an angle of 0 gives (0,0,0,1).
     */
    private Quaternion orientation;

    VrScene(Display display) {
        this.display = display;
        this.texture = new ExternalTexture();
        this.renderer = new SphereMesh();
        this.shaderProgram = new ExternalTextureProgram();
        this.orientation = Quaternion.fromAxisAngle(1, 0, 0, 0);
    }

    /**
     * Builds a perspective matrix with aspect 1. The fov only matters on the first call; for 90
     * degrees tanHalfFov is 1, so both scale terms are 1. The -1 sits at index 14 and the depth
     * offset at 11, a row-major layout that computeMvpMatrix transposes before use.
     */
    private float[] getProjectionMatrix(float fov) {
        if (this.projectionMatrix == null) {
            this.projectionMatrix = new float[16];

            float aspectRatio = 1f;

            float tanHalfFov = (float) Math.tan(Math.toRadians(fov) * 0.5);
            this.projectionMatrix[0] = 1.0f / (tanHalfFov * aspectRatio);
            this.projectionMatrix[1] = 0;
            this.projectionMatrix[2] = 0;
            this.projectionMatrix[3] = 0;

            this.projectionMatrix[4] = 0;
            this.projectionMatrix[5] = 1.0f / tanHalfFov;
            this.projectionMatrix[6] = 0;
            this.projectionMatrix[7] = 0;

            this.projectionMatrix[8] = 0;
            this.projectionMatrix[9] = 0;
            this.projectionMatrix[10] = -1.00005f;
            this.projectionMatrix[11] = -0.100005f;

            this.projectionMatrix[12] = 0;
            this.projectionMatrix[13] = 0;
            this.projectionMatrix[14] = -1.0f;
            this.projectionMatrix[15] = 0;
        }

        return this.projectionMatrix;
    }

    private float[] computeMvpMatrix(Eye eye) {
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        // A fixed 270-degree turn of the mesh about the x axis.
        Matrix.rotateM(modelMatrix, 0, 270, 1, 0, 0);

        float[] view = new float[16];
        // viewMatrix keeps its translation terms at indices 3, 7 and 11, a row-major layout, so it
        // is transposed into the column-major order used by android.opengl.Matrix.
        Matrix.transposeM(view, 0, this.getViewMatrix(), 0);

        float[] modelViewMatrix = new float[16];
        Matrix.multiplyMM(modelViewMatrix, 0, view, 0, modelMatrix, 0);

        float[] eyeProjection = new float[16];
        // Monocular eyes use the cached 90-degree projection, transposed for the same reason.
        // Stereo eyes take GVR's perspective with near 0.1 and far 2000.
        if (eye.getType() == Eye.Type.MONOCULAR) {
            Matrix.transposeM(eyeProjection, 0, this.getProjectionMatrix(90f), 0);
        } else {
            eyeProjection = eye.getPerspective(.1f, 2000f);
        }

        float[] mvpMatrix = new float[16];
        // The result is P times V times M, matching Mvpm * Position in the shader.
        Matrix.multiplyMM(mvpMatrix, 0, eyeProjection, 0, modelViewMatrix, 0);
        return mvpMatrix;
    }

    private float[] getViewMatrix() {
        return this.viewMatrix;
    }

    void reset() {
    }

    /**
     * Converts drag degrees into a rotation about a single axis, chosen by the larger magnitude. A
     * mostly vertical drag turns about viewMatrix elements 0 to 2 negated, and a mostly horizontal
     * one about elements 4 to 6 negated. Equal magnitudes, including both being zero, change
     * nothing. Example: horizontal 3 with vertical 1 turns about 0.0524 radians around the second
     * axis.
     */
    void rotate(float horizontal, float vertical) {
        boolean updateViewMatrix = true;
        Quaternion rotation;
        if (Math.abs(horizontal) < Math.abs(vertical)) {
            rotation = Quaternion.fromAxisAngle(-viewMatrix[0], -viewMatrix[1], -viewMatrix[2], (float) (vertical * Math.PI / 180.0));
        } else if (Math.abs(vertical) < Math.abs(horizontal)) {
            rotation = Quaternion.fromAxisAngle(-viewMatrix[4], -viewMatrix[5], -viewMatrix[6], (float) (horizontal * Math.PI / 180.0));
        } else {
            updateViewMatrix = false;
            rotation = null;
        }

        if (updateViewMatrix) {
            // Composes the new rotation on the right, then normalises so float error does not
            // drift the quaternion off unit length.
            this.orientation = Quaternion.multiply(this.orientation, rotation);
            this.orientation.normalize();
        }
    }

    // Builds a look-at view matrix from the head orientation, then applies the drag orientation
    void updateViewMatrix(Quaternion rotationVector) {
        // The angles come back in radians and are converted to degrees for Matrix.setRotateM.
        float[] eulerAngles = rotationVector.toEulerAngles();

        float[] offsetHeadTrackerMatrix = new float[16];
        Matrix.setRotateEulerM(offsetHeadTrackerMatrix, 0, 0, 0, -0.0f);

        float[] viewRotationOffsetMatrix = new float[16];
        Matrix.setRotateEulerM(viewRotationOffsetMatrix, 0, 0, 0, 0);

        float[] rotationRollMatrix = new float[16];
        // The first angle turns about y, the second about x and the third about z, and result is
        // their product in that order.
        Matrix.setRotateM(rotationRollMatrix, 0, (float) Math.toDegrees(eulerAngles[0]), 0, 1, 0);

        float[] rotationPicthMatrix = new float[16];
        Matrix.setRotateM(rotationPicthMatrix, 0, (float) Math.toDegrees(eulerAngles[1]), 1, 0, 0);

        float[] rotationYawMatrix = new float[16];
        Matrix.setRotateM(rotationYawMatrix, 0, (float) Math.toDegrees(eulerAngles[2]), 0, 0, 1);

        float[] matrix = new float[16];
        Matrix.multiplyMM(matrix, 0, rotationRollMatrix, 0, rotationPicthMatrix, 0);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, matrix, 0, rotationYawMatrix, 0);

        // Rotating the default up, forward (-z) and right axes by result gives the camera basis.
        // result has no translation, so w does not matter.
        float[] up = {0, 1, 0, 1};
        float[] front = {0, 0, -1, 1};
        float[] right = {1, 0, 0, 1};

        float[] resultUp = new float[4];
        Matrix.multiplyMV(resultUp, 0, result, 0, up, 0);

        float[] resultFront = new float[4];
        Matrix.multiplyMV(resultFront, 0, result, 0, front, 0);

        float[] resultRight = new float[4];
        Matrix.multiplyMV(resultRight, 0, result, 0, right, 0);

        float[] eye = {0f, 0f, 0f};
        float[] center = {eye[0] + resultFront[0], eye[1] + resultFront[1], eye[2] + resultFront[2]};

        // With the eye at the origin, center is the rotated front, so len is 1 for a pure rotation
        // and f points opposite the view direction.
        float len = (float) Math.sqrt(center[0] * center[0] +
                center[1] * center[1] +
                center[2] * center[2]);
        float[] unitFront = new float[]{-resultFront[0] / len, -resultFront[1] / len, -resultFront[2] / len};

        float[] f = unitFront;

        float[] p = {resultUp[0], resultUp[1], resultUp[2]};
        // s is the cross product of up and f. Rotation keeps up and front perpendicular, so s
        // already has length 1.
        float[] s = {p[1] * f[2] - p[2] * f[1], p[2] * f[0] - p[0] * f[2], p[0] * f[1] - p[1] * f[0]};

        float r = (float) Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
        float[] normS = {s[0] / r, s[1] / r, s[2] / r};

        // The cross product of f and the side axis gives the up axis, perpendicular to both.
        float[] nsyfzs = {f[1] * normS[2] - f[2] * normS[1], f[2] * normS[0] - f[0] * normS[2], f[0] * normS[1] - f[1] * normS[0]};

        // Each term is minus the dot product of an axis with the eye, so all three are 0 here.
        float[] up2 = {-(normS[0] * eye[0] + normS[1] * eye[1] + normS[2] * eye[2]),
                -(nsyfzs[0] * eye[0] + nsyfzs[1] * eye[1] + nsyfzs[2] * eye[2]),
                -(f[0] * eye[0] + f[1] * eye[1] + f[2] * eye[2])};

        // Rows hold side, up and back, each followed by its translation term.
        this.viewMatrix[0] = normS[0];
        this.viewMatrix[1] = normS[1];
        this.viewMatrix[2] = normS[2];
        this.viewMatrix[3] = up2[0];

        this.viewMatrix[4] = nsyfzs[0];
        this.viewMatrix[5] = nsyfzs[1];
        this.viewMatrix[6] = nsyfzs[2];
        this.viewMatrix[7] = up2[1];

        this.viewMatrix[8] = f[0];
        this.viewMatrix[9] = f[1];
        this.viewMatrix[10] = f[2];
        this.viewMatrix[11] = up2[2];

        this.viewMatrix[12] = 0;
        this.viewMatrix[13] = 0;
        this.viewMatrix[14] = 0;
        this.viewMatrix[15] = 1;

        float[] tmp = new float[16];
        float[] tmp2 = new float[16];

        // Copies viewMatrix so the product below is written to an array separate from its inputs.
        System.arraycopy(this.viewMatrix, 0, tmp, 0, 16);
        Matrix.multiplyMM(tmp2, 0, offsetHeadTrackerMatrix, 0, tmp, 0);

        Matrix.multiplyMM(this.viewMatrix, 0, tmp2, 0, viewRotationOffsetMatrix, 0);

        // Premultiplies the drag orientation from rotate on top of the head-derived view.
        float[] resultedOrientation = this.orientation.toRotationMatrix();
        Matrix.multiplyMM(this.viewMatrix, 0, resultedOrientation, 0, this.viewMatrix, 0);
    }

    /**
     * For one eye, turns blending off, clears to red, enables depth testing and disables culling.
     * It then loads the matrix uniform while the program is current and draws the mesh with the
     * texture bound.
     */
    void drawEye(Eye eye) {

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glCullFace(GLES20.GL_BACK);

        GLES20.glClearColor(1.0f, 0, 0, 1.0f);


        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CW);

        float[] mvpMatrix = computeMvpMatrix(eye);

        this.shaderProgram.beginDraw();
        texture.bind();
        // The value false means no transpose, since mvpMatrix is already column-major.
        GLES20.glUniformMatrix4fv(this.shaderProgram.mvpMatrixLocation, 1, false, mvpMatrix, 0);
        this.renderer.draw(this.shaderProgram);
        texture.unbind();
        this.shaderProgram.endDraw();
    }

    /**
     * The id of this texture backs the SurfaceTexture that VrRenderer creates.
     */
    ExternalTexture getTexture() {
        return texture;
    }
}
