/*
 * Creates one GL texture name on the external-image target, sets its filtering and binds it for
 * drawing. Construction needs a current GL context.
 */
package com.branovex.sdk.threesixty;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

class ExternalTexture {
    final int id;
    private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    ExternalTexture() {
        final int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        id = textureIds[0];

        GLES20.glBindTexture(textureTarget, this.id);

        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    void bind() {
        // Texture unit 0 is where the sampler uniform set by ExternalTextureProgram reads from.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, this.id);
    }

    void unbind() {
        GLES20.glBindTexture(textureTarget, 0);
    }
}
