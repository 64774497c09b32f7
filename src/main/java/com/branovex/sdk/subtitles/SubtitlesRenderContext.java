/*
 * Wraps an Android Canvas with drawing calls for subtitle rendering, each of which does nothing
 * while no canvas is set. setCanvas supplies the canvas, setMeasuredVideoDimensions the video size
 * used to scale text, and onStyleChange an override style passed to each text fragment's
 * SubtitleEffectRenderer.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.branovex.android.subtitles.SubtitleStyle;

class SubtitlesRenderContext implements RenderTarget {

    final Context context;
    private Canvas subtitlesCanvas;
    SubtitleStyle overrideStyle;
    private final Paint rectPaint;
    private final Paint linePaint;
    /**
     * Zero until setMeasuredVideoDimensions is called; a zero width makes the text scale fall back
     * to 1.
     */
    private int videoWidth = 0, videoHeight = 0;

    SubtitlesRenderContext(Context context) {
        this.context = context;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        rectPaint = new Paint();
    }

    public void clipRect(int l, int t, int r, int b) {
        if (subtitlesCanvas == null) {
            return;
        }
        subtitlesCanvas.clipRect(l, t, r, b);
    }

    /**
     * Saving, clipping and restoring confine the clear to this rectangle and leave the clip state
     * as it was; CLEAR mode makes the pixels fully transparent whatever the color.
     */
    public void eraseRect(int l, int t, int r, int b) {
        if (subtitlesCanvas == null) {
            return;
        }
        Rect rect = new Rect(l, t, r, b);
        subtitlesCanvas.save();
        subtitlesCanvas.clipRect(rect);
        subtitlesCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        subtitlesCanvas.restore();
    }

    public void drawLine(int l, int t, int r, int b, int color, float alpha) {
        if (subtitlesCanvas == null) {
            return;
        }
        // A fully transparent color or a zero or negative alpha draws nothing.
        if ((color == Color.TRANSPARENT) || (alpha <= 0f)) {
            return;
        }
        linePaint.setColor(color);
        // Alpha is a 0-to-1 fraction mapped to 0-255 and replaces the color's own alpha: 0.5 gives
        // round(127.5) = 128.
        linePaint.setAlpha(Math.round(alpha * 255));
        subtitlesCanvas.drawLine(l, t, r, b, linePaint);
    }

    public void drawRect(int l, int t, int r, int b, int color, float alpha, boolean fill) {
        if (subtitlesCanvas == null) {
            return;
        }
        if ((color == Color.TRANSPARENT) || (alpha <= 0)) {
            return;
        }
        rectPaint.setColor(color);
        // The same paint serves fills and outlines, so the style is set on every call.
        rectPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        rectPaint.setAlpha(Math.round(alpha * 255));
        subtitlesCanvas.drawRect(l, t, r, b, rectPaint);
    }

    private void drawRectImpl(int l, int t, int r, int b, int color, float alpha, boolean fill) {
        if (subtitlesCanvas == null) {
            return;
        }
        if ((color == Color.TRANSPARENT) || (alpha <= 0)) {
            return;
        }
        rectPaint.setColor(color);
        rectPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        rectPaint.setAlpha(Math.round(alpha * 255));
        subtitlesCanvas.drawRect(l, t, r, b, rectPaint);
    }

    public void drawTextFragment(float x, float y, String text, FontContext fontContext) {
        if (subtitlesCanvas == null) {
            return;
        }
        float scale = 1f;
        if (videoWidth != 0) {
            // Text scales by canvas width over video width: a 1920-pixel canvas over 1280-pixel
            // video gives 1.5.
            scale = ((float) getCanvasWidth()) / videoWidth;
        }
        SubtitleEffectRenderer renderer;
        // A new effect renderer per fragment receives the current override style, so a style
        // change applies from the next fragment drawn.
        renderer = new SubtitleEffectRenderer(x, y, text, fontContext, subtitlesCanvas, overrideStyle, scale);
        renderer.draw();
    }

    public int getCanvasHeight() {
        return subtitlesCanvas != null ? subtitlesCanvas.getHeight() : 0;
    }

    public int getCanvasWidth() {
        return subtitlesCanvas != null ? subtitlesCanvas.getWidth() : 0;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    void onStyleChange(SubtitleStyle overrideStyle) {
        this.overrideStyle = overrideStyle;
    }

    /**
     * Each restore must match an earlier save on the same canvas; Canvas throws when restoring
     * more than was saved.
     */
    public void restore() {
        if (subtitlesCanvas == null) {
            return;
        }
        subtitlesCanvas.restore();
    }

    public void save() {
        if (subtitlesCanvas == null) {
            return;
        }
        subtitlesCanvas.save();
    }

    public void scale(float x, float y) {
        if (subtitlesCanvas == null) {
            return;
        }
        subtitlesCanvas.scale(x, y);
    }


    /**
     * Passing null turns every drawing call into a no-op and makes the size getters return 0.
     */
    void setCanvas(Canvas subtitlesCanvas) {
        this.subtitlesCanvas = subtitlesCanvas;
    }

    void setMeasuredVideoDimensions(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }


    public void translate(int x, int y) {
        if (subtitlesCanvas == null) {
            return;
        }
        subtitlesCanvas.translate(x, y);
    }

}
