/*
 * Builds one TextPaint from a subtitle run's style attributes and keeps the edge settings (outline
 * colour, thickness, blur radius, edge type) beside it for the code that draws the text. The
 * typeface comes from the render context's override style when that style has a custom typeface,
 * otherwise from a lookup of the font family, and the bold/italic style is then applied to either
 * base. The metric helpers read back from the same paint.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.branovex.android.subtitles.SubtitleFonts;
import com.branovex.android.subtitles.SubtitleStyle;

class FontContext {
    private static final String TAG = "FontContext";
    final TextPaint textPaint;
    final int outlineColorARGB;
    final int outlineThicknessPx;
    final int outlineBlurRadiusPx;
    final int edgeType;
    private final SubtitlesRenderContext renderContext;

    public FontContext(SubtitlesRenderContext renderContext, int color, String fontFamily, float fontSize,
                       boolean isUnderline, boolean isStrikeThru, boolean isEmboss, boolean isBold, boolean isItalic,
                       boolean isOblique, int outlineThickness, int outlineBlurRadiusPx, int outlineColorARGB,
                       int edgeType) {

        this.renderContext = renderContext;
        this.outlineThicknessPx = outlineThickness;
        this.outlineBlurRadiusPx = outlineBlurRadiusPx;
        this.outlineColorARGB = outlineColorARGB;
        this.edgeType = edgeType;

        int paintFlags = Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        textPaint = new TextPaint(paintFlags);
        textPaint.setUnderlineText(isUnderline);
        textPaint.setStrikeThruText(isStrikeThru);

        textPaint.setTypeface(getTypeFace(fontFamily, isBold, isItalic, isOblique));

        textPaint.setTextSize(fontSize);

        textPaint.setColor(color);

        // Left alignment makes the x coordinate given when drawing mark where the text starts.
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Adds up the Typeface style constants, and oblique counts as italic because Typeface has no
     * separate oblique style; for bold plus oblique, NORMAL (0) + BOLD (1) + ITALIC (2) = 3, which
     * is BOLD_ITALIC.
     */
    private static int getFontStyle(boolean bold, boolean italic, boolean oblique) {
        int style = Typeface.NORMAL;
        if (bold)
            style += Typeface.BOLD;
        if (italic || oblique)
            style += Typeface.ITALIC;
        return style;
    }

    private Typeface getTypeFace(String family, boolean bold, boolean italic, boolean oblique) {
        final int style = getFontStyle(bold, italic, oblique);
        final SubtitleStyle overrideStyle = renderContext.overrideStyle;
        Typeface typeFaceBase = null;
        // An override typeface replaces the subtitle's font family for every run, but the run's
        // own bold/italic style is still applied below.
        if (overrideStyle != null && overrideStyle.hasCustomTypeface) {
            typeFaceBase = overrideStyle.typeface;
        } else {
            typeFaceBase = SubtitleFonts.getTypefaceForFamily(family, renderContext.context);
        }

        return SubtitleFonts.getStyledTypeface(typeFaceBase, style);
    }

    /**
     * Paint.ascent() is negative above the baseline, so it is negated to give a positive height to
     * match the positive descent.
     */
    float ascent() {
        return -textPaint.ascent();
    }

    float descent() {
        return textPaint.descent();
    }

    /**
     * Null or empty text measures as zero width without calling the paint.
     */
    float measureTextWidth(String text) {
        if (text != null && !text.isEmpty())
            return textPaint.measureText(text);
        return 0.0f;
    }
}
