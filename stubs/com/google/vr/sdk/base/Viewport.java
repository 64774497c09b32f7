// Stand-in for the Google VR SDK (com.google.vr.sdk.base): only what this project uses.
package com.google.vr.sdk.base;

/** A rectangle of the surface, in pixels. */
public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
