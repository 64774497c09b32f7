/*
 * Draws a horizontal timeline strip for a media item: a baseline at mid-height, one filled box per
 * hotspot or per scene whose content classes match the filter name, and a vertical line at the
 * playback position. Callers push state through setHotspots, setScenes and setProgress, and onDraw
 * maps each millisecond span to x pixels as its fraction of durationMs times the view width.
 * Nothing is drawn until durationMs is positive and hotspots or scenes are set, and hotspots win
 * over scenes when both are present.
 */
package com.branovex.sdk.viisights;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.TimeUnit;

public class HotspotPlot extends View {

  private Paint baselinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint positionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private HotspotCategory[] hotspots;
  private Scene[] scenes;
  private long positionMs;
  private long durationMs;
  private String classFilter;

  public HotspotPlot(Context context) {
    super(context);
    initPaints();
  }

  public HotspotPlot(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public HotspotPlot(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  /**
   * Colors are read once here, so the paints keep them for the life of the view; stroke widths and
   * text size are raw pixels.
   */
  private void initPaints() {
    final int baselineColor = getContext().getResources().getColor(ColorIds.viisights_baseline);
    final int boxColor = getContext().getResources().getColor(ColorIds.viisights_box);
    final int positionColor = getContext().getResources().getColor(ColorIds.viisights_position);
    final int textColor = getContext().getResources().getColor(ColorIds.viisights_text);

    baselinePaint.setColor(baselineColor);
    baselinePaint.setStrokeWidth(3);
    baselinePaint.setStyle(Paint.Style.STROKE);

    positionPaint.setColor(positionColor);
    positionPaint.setStrokeWidth(4);
    positionPaint.setStyle(Paint.Style.STROKE);

    boxPaint.setColor(boxColor);
    boxPaint.setStyle(Paint.Style.FILL);

    textPaint.setColor(textColor);
    textPaint.setTypeface(Typeface.SANS_SERIF);
    textPaint.setTextSize(24);
  }

  /**
   * Position arrives in milliseconds but duration in microseconds; the conversion truncates, so
   * 90,500,999 us becomes 90,500 ms. Each call triggers a redraw.
   */
  public void setProgress(long positionMs, long durationUs) {
    this.positionMs = positionMs;
    this.durationMs = TimeUnit.MILLISECONDS.convert(durationUs, TimeUnit.MICROSECONDS);

    invalidate();
  }

  /**
   * classFilter must be non-null whenever scenes is, because onDraw calls equals on it; the new
   * scenes appear on the next redraw, such as one from setProgress.
   */
  public void setScenes(Scene[] scenes, String filter) {
    this.scenes = scenes;
    this.classFilter = filter;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final int height = getHeight();
    final int width = getWidth();

    final float boxTop = 10f;
    final float boxBottom = height - boxTop;

    final float h = ((float) height / 2f);

    // Hotspots take precedence: when both arrays are set, the scenes branch is skipped.
    if (hotspots != null && durationMs > 0) {
      canvas.drawLine(0, h, width, h, baselinePaint);

      for (HotspotCategory spot : hotspots) {
        // Example: startMs 30,000 and endMs 45,000 with durationMs 120,000 and width 400 give a
        // box from x 100 to x 150.
        final float left = (float) ((double) spot.startMs / (double) durationMs * (double) width);
        final float right = (float) ((double) width * ((double) spot.endMs / (double) durationMs));

        canvas.drawRect(left, boxTop, right, boxBottom, boxPaint);

        // ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline below mid-height and centers the glyphs vertically; the label starts 5 px
        // inside the box.
        final int yPos = (int) ((height / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
        canvas.drawText(spot.label, left + 5, yPos, textPaint);
      }

    } else if (scenes != null && durationMs > 0) {
      canvas.drawLine(0, h, width, h, baselinePaint);

      for (Scene scene : scenes) {
        for (ContentClass cls : scene.contentClasses) {
          // A scene with several classes of the matching name draws the same box once per match.
          if (classFilter.equals(cls.name)) {
            final float left = (float) ((double) scene.startMs / (double) durationMs * (double) width);
            final float right = (float) ((double) width * ((double) scene.endMs / (double) durationMs));

            canvas.drawRect(left, boxTop, right, boxBottom, boxPaint);
          }
        }
      }
    }

    // The marker uses the same scale as the boxes, so a positionMs past durationMs lands beyond
    // the right edge.
    if ((hotspots != null || scenes != null) && durationMs > 0) {
      final float position = (float) ((double) width * ((double) positionMs / (double) durationMs));
      canvas.drawLine(position, boxTop, position, height - boxTop, positionPaint);
    }
  }

  public void setHotspots(HotspotCategory[] hotspot) {
    this.hotspots = hotspot;
    invalidate();
  }
}
