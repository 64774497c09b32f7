/*
 * Thin bar that draws one media segment as a filled rectangle within the full content duration,
 * plus a line at mid-height from the left edge to the segment start. setSegment stores the start
 * and end as fractions of the duration along with the paint color, and onDraw scales those
 * fractions by the current width.
 */
package com.branovex.sdk.debug.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class MediaSegmentView extends View {

    private Paint paint;

    /**
     * -1 marks "no segment"; onDraw draws nothing until setSegment stores non-negative fractions.
     */
    private float startFraction = -1f, endFraction = -1f;

    public MediaSegmentView(Context context) {
        super(context);
        initPaint();
    }

    public MediaSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MediaSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaSegmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setSegment(long startMs, long endMs, long durationMs, int color) {
        // A negative input resets both fractions to -1, which hides the segment. For example start
        // 10000, end 15000 and duration 60000 give fractions of about 0.167 and 0.25.
        if (startMs >= 0 && endMs >= 0 && durationMs >= 0) {
            this.startFraction = startMs / (float) durationMs;
            this.endFraction = endMs / (float) durationMs;
        } else {
            this.startFraction = -1;
            this.endFraction = -1;
        }
        paint.setColor(color);

    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (startFraction >= 0 && endFraction >= 0) {
            int width = getWidth();
            int height = getHeight();

            // With a width of 600 the fractions 0.167 and 0.25 give a rectangle from x=100 to
            // x=150, and the line from 0 to 100 marks the time before the segment.
            float startX = startFraction * width;
            float endX = endFraction * width;

            float startY = 0;
            float endY = height;
            canvas.drawRect(startX, startY, endX, endY, paint);
            float centerY = endY / 2;
            canvas.drawLine(0, centerY, startX, centerY, paint);
        }
    }
}
