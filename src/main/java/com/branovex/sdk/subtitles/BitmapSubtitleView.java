/*
 * Draws subtitles by letting a native parser helper render into an offscreen ARGB bitmap and then
 * copying that bitmap onto the view's canvas. updatePosition advances the helper and schedules a
 * redraw, and applyStyle pushes style settings into the helper. onDraw clears the bitmap, renders
 * through the render context and image pool, then draws the result. Nothing is rendered, sized or
 * styled in the helper until setJNIHelper publishes one. The bitmap and its canvas are owned here
 * and are replaced whenever the size changes.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import com.branovex.android.subtitles.SubtitleStyle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * View that renders the subtitles of the native subtitle parser into an offscreen bitmap and draws it.
 */
public class BitmapSubtitleView extends View {

    /**
     * Receives the offscreen canvas before each render; a null pool skips rendering.
     */
    private ImagePool						imagePool = null;
    /**
     * Draws into bitmap; ensureBitmap replaces or nulls the two together.
     */
    private Canvas							canvas;
    private Bitmap							bitmap;
    /**
     * Carries the video size and the style to the helper's render call, and keeps the style that
     * setJNIHelper re-applies.
     */
    private SubtitlesRenderContext          renderContext;
    /**
     * Holds the native helper. Style, debug and render calls do nothing while it is null.
     * updatePosition uses postInvalidate, which may be called off the UI thread.
     */
    private AtomicReference<SubtitleParserHelper> helperRef = new AtomicReference<>();

    public BitmapSubtitleView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        // Subtitles take no focus, so key navigation passes over them.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setWillNotDraw(false);
        this.renderContext = new SubtitlesRenderContext(context);
        // A pool exists from the start, so rendering works without a setImagePool call.
        setImagePool(new ImagePool());
    }

    /**
     * Recreates the bitmap only when the size changes. With a zero or negative size the old bitmap
     * is still recycled and dropped but no new one is made, so readers must check for null.
     */
    private void ensureBitmap(int w, int h) {
        // The same size keeps the bitmap, so repeated calls cost nothing; e.g. two calls at
        // 1920x1080 allocate once.
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            if (bitmap != null) {
                // Recycled before a new one is made, so the old pixel memory is released early;
                // the canvas goes with it because it draws into that bitmap.
                bitmap.recycle();
                bitmap = null;
                canvas = null;
            }
            if (w > 0 && h > 0) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
        }
    }

    public void setVideoDimensions(int width, int height) {
        // Only stored in the render context; no redraw is requested here.
        renderContext.setMeasuredVideoDimensions(width, height);
    }

    public void updatePosition(long position) {
        // Read once, so the null check and the call use the same helper even if setJNIHelper runs
        // meanwhile.
        SubtitleParserHelper helper = this.helperRef.get();
        // Redraws only when the helper reports that the render model changed for this position.
        if (helper != null && helper.updateRenderModel(position)) {
            // onDraw then re-renders the whole frame from the updated model.
            postInvalidate();
        }
    }

    /**
     * The style always reaches the render context, even before a helper exists. setJNIHelper
     * re-applies it to a helper set later.
     */
    public void applyStyle(SubtitleStyle style) {
        this.renderContext.onStyleChange(style);
        SubtitleParserHelper helper = this.helperRef.get();
        if (helper != null) {
            if (style != null) {
                // Auto-flow is off only while the scale is the default and no font size override
                // is set.
                helper.enableRenderAutoFlowText(!(style.fontScale == SubtitleStyle.DEFAULT_FONT_SCALE && !style.fontSizeOverride));
                helper.enableRenderDrawOnCanvasArea(style.drawOnCanvasArea);
                helper.setRenderFontScale(style.fontScale);
                helper.setRenderFontSize(style.fontSize, style.fontSizeOverride);
                helper.setRenderBottomMargin(style.bottomMargin);
                helper.setRenderTopMargin(style.topMargin);
                helper.setRenderLeftMargin(style.leftMargin);
                helper.setRenderRightMargin(style.rightMargin);
                helper.setRenderForegroundColor(style.foregroundColor, style.foregroundColorOverride);
                helper.setRenderBackgroundColor(style.backgroundColor, style.backgroundColorOverride);
                helper.setRenderEdgeColor(style.edgeColor, style.edgeColorOverride);
                helper.setRenderEdgeThickness(style.edgeThickness, style.edgeThicknessOverride);
                helper.setRenderEdgeBlurRadius(style.edgeBlurRadius, style.edgeBlurRadiusOverride);
                helper.setRenderWindowColor(style.windowColor, style.windowColorOverride);
                helper.setRenderRegionColor(style.regionColor, style.regionColorOverride);
                helper.setRenderEdgeType(style.edgeType);
                helper.setImageScalingMode(style.imageScalingMode);
            } else {
                // default
                helper.enableRenderAutoFlowText(false);
                // A null style resets the helper to the SubtitleStyle defaults, with every
                // override flag false.
                helper.enableRenderDrawOnCanvasArea(SubtitleStyle.DEFAULT_DRAW_ON_CANVAS_AREA);
                helper.setRenderFontScale(SubtitleStyle.DEFAULT_FONT_SCALE);
                helper.setRenderFontSize(0, false);
                helper.setRenderBottomMargin(SubtitleStyle.DEFAULT_BOTTOM_MARGIN);
                helper.setRenderTopMargin(SubtitleStyle.DEFAULT_TOP_MARGIN);
                helper.setRenderLeftMargin(SubtitleStyle.DEFAULT_LEFT_MARGIN);
                helper.setRenderRightMargin(SubtitleStyle.DEFAULT_RIGHT_MARGIN);
                helper.setRenderForegroundColor(SubtitleStyle.DEFAULT_FOREGROUND_COLOR, false);
                helper.setRenderBackgroundColor(SubtitleStyle.DEFAULT_BACKGROUND_COLOR, false);
                helper.setRenderEdgeColor(SubtitleStyle.DEFAULT_EDGE_COLOR, false);
                helper.setRenderEdgeThickness(SubtitleStyle.DEFAULT_EDGE_THICKNESS, false);
                helper.setRenderEdgeBlurRadius(SubtitleStyle.DEFAULT_EDGE_BLUR_RADIUS, false);
                helper.setRenderWindowColor(SubtitleStyle.DEFAULT_WINDOW_COLOR, false);
                helper.setRenderRegionColor(SubtitleStyle.DEFAULT_REGION_COLOR, false);
                helper.setRenderEdgeType(SubtitleStyle.DEFAULT_EDGE_TYPE);
                helper.setImageScalingMode(0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        SubtitleParserHelper helper = this.helperRef.get();

        if (helper != null)
        {
            canvas.save();
            canvas.translate(getPaddingLeft(), -(getPaddingTop() + getPaddingBottom()));

            // onSizeChanged skips allocation while no helper is set, so the bitmap may still be
            // missing or recycled here.
            if (bitmap == null || bitmap.isRecycled()) {
                // Uses the view's full size; a view not yet laid out (0x0) gets no bitmap, and the
                // next check returns.
                ensureBitmap(getWidth(), getHeight());
            }
            if (bitmap == null) {
                // Restores before returning, so every save has its restore.
                canvas.restore();
                return;
            }

            // CLEAR mode wipes last frame's subtitles. Drawing transparent with the default blend
            // mode would leave them in place.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // The helper draws into the offscreen canvas, not into the view's canvas passed to
            // onDraw.
            renderContext.setCanvas(this.canvas);

            // A local copy keeps the null check and its use on the same pool if setImagePool runs
            // meanwhile.
            ImagePool iPool = this.imagePool;
            if (iPool != null)
            {
                iPool.setCanvas(this.canvas);
                // With no pool nothing renders, but the bitmap was already cleared and is still
                // drawn, so old subtitles disappear.
                helper.render(renderContext, iPool);
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, 0f, 0f, null);
            }
            // Pairs with the save() above, so the padding shift does not leak into later drawing.
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        SubtitleParserHelper helper = this.helperRef.get();

        if (helper != null) {
            // Without a helper the new size is ignored; setJNIHelper or onDraw sizes the bitmap
            // later.
            ensureBitmap(w,h);
        }
    }

    public void setDebugRendering(boolean debugRendering)
    {
        SubtitleParserHelper helper = this.helperRef.get();

        if (helper != null) {
            // Unlike updatePosition this uses invalidate, so it must be called on the UI thread.
            helper.enableDebugRendering(debugRendering);
            invalidate();
        }
    }

    public void setImagePool(ImagePool imagePool) {
        // onDraw reads this once per frame, so a change applies from the next frame, and null
        // stops rendering.
        this.imagePool = imagePool;
    }

    /**
     * The bitmap is sized before the helper is published. Then the current override style is
     * pushed into the new helper.
     */
    public void setJNIHelper(SubtitleParserHelper helper) {
        // Sized first, so an onDraw that sees the new helper finds a bitmap; at 0x0 none is made
        // and onDraw retries.
        ensureBitmap(getWidth(), getHeight());
        this.helperRef.set(helper);
        // Pushes the render context's current style into the new helper; a null style resets the
        // helper to the defaults.
        this.applyStyle(this.renderContext.overrideStyle);
    }
}
