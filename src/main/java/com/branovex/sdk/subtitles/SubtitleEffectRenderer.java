/*
 * Draws one subtitle line onto a Canvas in two passes: draw first paints the edge effect chosen by
 * fontContext.edgeType in the outline color, then paints the text itself with the font context's
 * own paint on top. Each effect pass works on a fresh copy of that shared TextPaint, so its stroke
 * style, color or shadow never leaks into the main fill. Text, position and scale are fixed at
 * construction, so an instance describes one line at one place.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.branovex.android.subtitles.SubtitleStyle;

/**
 * Renders a subtitle text line with its configured edge effect
 * (outline, drop shadow, raised or depressed) on a Canvas.
 */
class SubtitleEffectRenderer {

    private final Canvas canvas;
    private final FontContext fontContext;
    private final SubtitleStyle style;

    private final String text;
    private final float positionX, positionY, scale;

    SubtitleEffectRenderer(
            float positionX,
            float positionY,
            String text,
            FontContext fontContext,
            Canvas canvas,
            SubtitleStyle style,
            float scale) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.text = text;
        this.fontContext = fontContext;
        this.canvas = canvas;
        this.style = style;
        this.scale = scale;
    }

    /**
     * Lowers red, green and blue by 0x10 per step, clamped at 0, and keeps alpha; with steps 3 the
     * drop is 0x30, so a channel of 0x80 becomes 0x50 and one of 0x20 becomes 0.
     */
    static int darkenColor(int color, int steps) {
        int step = 0x10 * steps;

        return Color.argb(
                Color.alpha(color),
                Math.max(0, Color.red(color) - step),
                Math.max(0, Color.green(color) - step),
                Math.max(0, Color.blue(color) - step)
        );
    }

    private void drawOutline(int color, int thickness, int blur) {
        if (color == Color.TRANSPARENT || thickness == 0 ||
                text == null || text.isEmpty()) return;

        // With a nonzero scale, the thickness is rounded up to whole scaled pixels and then
        // doubled, because a stroke is centered on the glyph edge and only half of it lies
        // outside; thickness 3 at scale 1.5 gives ceil(4.5)=5, 5/1.5≈3.33, stroke ≈6.67.
        float strokeWidth = thickness;
        if (scale != 0) {
            strokeWidth = (float) (Math.ceil(strokeWidth * scale) / scale);
        }
        strokeWidth *= 2;

        TextPaint strokePaint = new TextPaint(fontContext.textPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);
        canvas.drawText(text, positionX, positionY, strokePaint);
    }

    /**
     * Effect codes are 0 none, 1 outline, 2 drop shadow, 3 raised, 4 depressed; any other value
     * draws nothing.
     */
    private void drawEffect(int effect, int color) {
        TextPaint fillPaint = new TextPaint(fontContext.textPaint);
        switch (effect) {
            case 0:
                return;

            // drop shadow
            case 2:
                fillPaint.setShadowLayer(5.0f, 3.0f, 3.0f, color);
                canvas.drawText(text, positionX, positionY, fillPaint);
                break;

            // raised
            case 3:
                // Raised draws the darker copy lowest first, then a lighter one 1 px down, so the
                // lighter copy overlaps the darker one and the main text later covers both.
                fillPaint.setColor(darkenColor(color, 3));
                canvas.drawText(text, positionX, positionY + 2, fillPaint);

                fillPaint.setColor(darkenColor(color, 2));
                canvas.drawText(text, positionX, positionY + 1, fillPaint);
                break;

            // depressed
            case 4:
                // Depressed places one darker copy 2 px above the baseline, peeking out over the
                // top of the glyphs.
                fillPaint.setColor(darkenColor(color, 3));
                canvas.drawText(text, positionX, positionY - 2, fillPaint);
                break;

            // outline
            case 1:
                drawOutline(
                        color,
                        fontContext.outlineThicknessPx,
                        fontContext.outlineBlurRadiusPx
                );
                break;
        }
    }

    void draw() {
        // Empty or null text skips both the effect and the fill.
        if (text == null || text.isEmpty()) return;

        drawEffect(fontContext.edgeType, fontContext.outlineColorARGB);

        // Drawn last so the fill sits over whatever the effect painted.
        canvas.drawText(text, positionX, positionY, fontContext.textPaint);
    }
}
