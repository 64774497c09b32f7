/*
 * Compiles and links a shader pair that samples an external-image texture through a
 * model-view-projection matrix. The constructor builds the program once and caches the uniform and
 * attribute locations in fields that callers such as VrScene read while drawing. Each draw is
 * bracketed by beginDraw and endDraw, which make the program current and then clear it. If
 * compiling or linking fails, program stays 0 and the GL info log is written to the logger.
 */
package com.branovex.sdk.threesixty;

import android.opengl.GLES20;

import com.branovex.utils.Logger;

class ExternalTextureProgram {
    /**
     * Position is transformed by Mvpm, and the texture coordinate passes unchanged to the fragment
     * stage.
     */
    private final String vertexShaderSource =
            "uniform highp mat4 Mvpm;\n" +
                    "attribute highp vec4 Position;\n" +
                    "attribute highp vec2 TexCoord;\n" +
                    "varying highp vec2 oTexCoord;\n" +
                    "void main()\n" +
                    "{\n" +
                    "   gl_Position = Mvpm * Position;\n" +
                    "   oTexCoord = TexCoord;\n" +
                    "}\n";

    /**
     * The extension directive is required for samplerExternalOES. Alpha is forced to 1, so every
     * fragment is opaque.
     */
    private final String fragmentShaderSource =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision highp float;\n" +
                    "uniform lowp vec4 UniformColor;\n" +
                    "uniform samplerExternalOES Texture0;\n" +
                    "varying highp vec2 oTexCoord;\n" +
                    "void main()\n" +
                    "{\n" +
                    "   gl_FragColor = texture2D(Texture0, oTexCoord);\n" +
                    "\tgl_FragColor.w = 1.0;\n" +
                    "}\n";

    int program;
    int colorLocation;
    int mvpMatrixLocation;
    int positionLocation;
    int texCoordLocation;

    public ExternalTextureProgram() {
        this.program = createProgram(vertexShaderSource, fragmentShaderSource);
    }

    /**
     * Returns a compiled shader handle, or 0 when creation or compilation fails. A failed shader
     * has its info log written and is deleted.
     */
    private int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                Logger.error("Program", "Could not compile shader " + shaderType + ":");
                Logger.error("Program", GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Returns 0 at the first step that fails, so callers test a single sentinel for every kind of
     * failure.
     */
    private int createProgram(String vertexShader, String fragmentShader) {
        int vertexShaderHandle;
        int fragmentShaderHandle;
        int shaderProgram;

        vertexShaderHandle = this.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vertexShaderHandle == 0) {
            return 0;
        }

        fragmentShaderHandle = this.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fragmentShaderHandle == 0) {
            return 0;
        }

        shaderProgram = GLES20.glCreateProgram();
        if (shaderProgram == 0) {
            return 0;
        }
        GLES20.glAttachShader(shaderProgram, vertexShaderHandle);
        GLES20.glAttachShader(shaderProgram, fragmentShaderHandle);
        // Binding the indices before linking fixes Position at 0 and TexCoord at 1, and the
        // attribute queries below then return those values.
        GLES20.glBindAttribLocation(shaderProgram, 0, "Position");
        GLES20.glBindAttribLocation(shaderProgram, 1, "TexCoord");
        GLES20.glLinkProgram(shaderProgram);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] != GLES20.GL_TRUE) {
            Logger.error("Program", "Could not link program: ");
            Logger.error("Program", GLES20.glGetProgramInfoLog(shaderProgram));
            GLES20.glDeleteProgram(shaderProgram);
            return 0;
        }

        // The program must be current for glUniform1i below to set its sampler.
        GLES20.glUseProgram(shaderProgram);

        mvpMatrixLocation = GLES20.glGetUniformLocation(shaderProgram, "Mvpm");
        colorLocation = GLES20.glGetUniformLocation(shaderProgram, "UniformColor");

        int texture0Loc = GLES20.glGetUniformLocation(shaderProgram, "Texture0");
        // A negative location means there is no such active uniform. Otherwise the sampler is
        // pointed at texture unit 0, the unit ExternalTexture.bind activates.
        if (texture0Loc >= 0) {
            GLES20.glUniform1i(texture0Loc, 0);
        }

        positionLocation = GLES20.glGetAttribLocation(shaderProgram, "Position");
        texCoordLocation = GLES20.glGetAttribLocation(shaderProgram, "TexCoord");

        // Construction leaves no program current; beginDraw makes it current for each draw.
        GLES20.glUseProgram(0);
        return shaderProgram;
    }

    /**
     * Must run before the matrix uniform is uploaded, because glUniform calls act on the current
     * program.
     */
    public void beginDraw() {
        GLES20.glUseProgram(program);
        GLES20.glUniform4f(colorLocation, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    public void endDraw() {
        GLES20.glUseProgram(0);
    }
}
