// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows subtitle cues over the video: text cues as lines at the bottom (or at their line
 * position), in the caption style; bitmap cues scaled into their region.
 */
public final class SubtitleView extends View {

    /** Text size as a fraction of the view height. */
    private static final float TEXT_SIZE_FRACTION = 0.0533f;
    /** Bottom margin as a fraction of the view height. */
    private static final float BOTTOM_PADDING_FRACTION = 0.08f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private List<Cue> cues = Collections.emptyList();
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the cues to show (null or empty: none). */
    public void setCues(@Nullable List<Cue> cues) {
        List<Cue> newCues = cues == null ? Collections.<Cue>emptyList() : new ArrayList<>(cues);
        if (this.cues.equals(newCues)) {
            return;
        }
        this.cues = newCues;
        invalidate();
    }

    /** Sets the style of text cues. */
    public void setStyle(CaptionStyleCompat style) {
        if (this.style == style) {
            return;
        }
        this.style = style;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0 || cues.isEmpty()) {
            return;
        }
        float textSize = TEXT_SIZE_FRACTION * height;
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(style.typeface != null ? style.typeface : Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = textSize * 1.2f;
        float bottom = getPaddingTop() + height - BOTTOM_PADDING_FRACTION * height;
        List<String> lines = new ArrayList<>();
        for (Cue cue : cues) {
            if (cue.bitmap != null) {
                drawBitmapCue(canvas, cue, width, height);
            } else if (cue.text != null) {
                // Text cues are stacked, centered, above the bottom margin whatever their line,
                // position and alignment, unlike ExoPlayer, whose painter places each text cue by
                // those fields.
                for (String line : cue.text.toString().split("\n")) {
                    lines.add(line);
                }
            }
        }
        float centerX = getPaddingLeft() + width / 2f;
        float y = bottom - (lines.size() - 1) * lineHeight;
        Rect bounds = new Rect();
        for (String line : lines) {
            textPaint.getTextBounds(line, 0, line.length(), bounds);
            float halfWidth = textPaint.measureText(line) / 2f;
            if (android.graphics.Color.alpha(style.backgroundColor) > 0) {
                backgroundPaint.setColor(style.backgroundColor);
                canvas.drawRect(centerX - halfWidth - textSize / 4, y - textSize, centerX + halfWidth + textSize / 4,
                        y + textSize / 4, backgroundPaint);
            }
            if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE) {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(textSize / 8);
                textPaint.setColor(style.edgeColor);
                canvas.drawText(line, centerX, y, textPaint);
                textPaint.setStyle(Paint.Style.FILL);
            } else if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) {
                textPaint.setShadowLayer(textSize / 8, textSize / 16, textSize / 16, style.edgeColor);
            } else {
                // Raised and depressed edge types draw no edge here, unlike ExoPlayer, which
                // paints both.
                textPaint.clearShadowLayer();
            }
            textPaint.setColor(style.foregroundColor);
            canvas.drawText(line, centerX, y, textPaint);
            textPaint.clearShadowLayer();
            y += lineHeight;
        }
    }

    private void drawBitmapCue(Canvas canvas, Cue cue, int width, int height) {
        // Position and line are taken as the left and top edges and the cue's anchors are ignored,
        // unlike ExoPlayer, which shifts the bitmap by its position and line anchors.
        float left = getPaddingLeft() + (cue.position == Cue.DIMEN_UNSET ? 0 : cue.position) * width;
        float top = getPaddingTop() + (cue.line == Cue.DIMEN_UNSET ? 0 : cue.line) * height;
        float cueWidth = (cue.size == Cue.DIMEN_UNSET ? 1f : cue.size) * width;
        float cueHeight = cue.bitmapHeight != Cue.DIMEN_UNSET ? cue.bitmapHeight * height
                : cueWidth * cue.bitmap.getHeight() / cue.bitmap.getWidth();
        canvas.drawBitmap(cue.bitmap, null, new RectF(left, top, left + cueWidth, top + cueHeight), bitmapPaint);
    }
}
