package com.branovex.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.branovex.resources.ColorResources;
import com.branovex.utils.Logger;

/**
 * The ThumbnailView provides a basic View for rendering thumbnails.
 */
public class ThumbnailView extends View {
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private ThumbnailProvider provider;
    private ThumbnailLayout layout;
    private final Rect layoutRect = new Rect();
    private boolean smallScreen = false;
    private Rect drawRect = new Rect();
    private Paint borderPaint;
    private RectF borderRect = new RectF();
    Bitmap thumbnail;
    private ThumbnailProvider.Callback frameCallback = new ViewFrameCallback(this);

    private void ensureBuffer(int width, int height) {
        if((buffer == null) || (buffer.getWidth() != width) || (buffer.getHeight() != height)) {
            if(buffer != null) {
                buffer.recycle();
            }
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
        }
    }

    private static boolean isTablet(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        if (diagonalInches>=6.5){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Clears the image that will be displayed next time this view is drawn to the canvas,
     * e.g. after seeking has finished.
     */
    public void clear() {
        layout = null;
        requestLayout();
        invalidate();
    }

    public interface ThumbnailLayout {
        /**
         * Compute the position that the thumbnail should occupy on the given canvas.
         * Implementations can use any of the given parameters in order to layout the thumbnail
         * either centered, right-aligned...
         * @param target Output rectangle that should be set accordingly.
         * @param frameWidth The width of the frame. This is the width of the single frame, including in case of using sprite
         * @param frameHeight The height of the frame. This is the height of the single frame, including in case of using sprite
         * @param isSmallScreen True if a small screen is presumed. Implementations might change their behavior based on that.
         */
        void computeLayout(Rect target, int frameWidth, int frameHeight, boolean isSmallScreen);
    }


    /**
     * Set the ThumbnailProvider for this view. This methods *needs* to be called before
     * a call to show() is made.
     * @param provider The provider that delivers the thumbnails
     */
    public void setThumbnailProvider(ThumbnailProvider provider) {
        this.provider = provider;
    }

    /**
     * Requests the thumbnail for the given position and prepares this view to render it.
     *
     * @param positionUs The position for which the thumbnail should be shown
     * @param layout Custom layout strategy.
     */
    public void showThumbnail(long positionUs, ThumbnailLayout layout) {
        if(provider == null) {
            Logger.warn("ThumbnailRenderer", "show() called but no ThumbnailProvider is set.");
            return;
        }
        this.layout = layout;
        if(positionUs < 0) {
            clear();
        } else {
            setVisibility(View.VISIBLE);
        }
        provider.requestThumbnail(positionUs, frameCallback);
    }

    public ThumbnailView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        setBackgroundResource(ColorResources.cl_transparent);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setWillNotDraw(false);
        smallScreen = !isTablet(context);

        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(10);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw into an off-screen buffer first
        ensureBuffer(getWidth(), getHeight());

        // Reset clear the buffer first
        bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        final Bitmap thumbnail = this.thumbnail;
        ThumbnailLayout layout = this.layout;
        if(thumbnail != null && layout != null) {
            int frameWidth = thumbnail.getWidth();
            int frameHeight = thumbnail.getHeight();

            layout.computeLayout(layoutRect, frameWidth, frameHeight, smallScreen);
            final int maxWidth = layoutRect.width();
            final int maxHeight = layoutRect.height();
            int width = maxWidth;
            int height = maxHeight;
            float ratio = frameWidth / (float) frameHeight;
            if (ratio > 0) {
                float outputRatio = maxWidth / (float) maxHeight;
                float diff = (ratio / outputRatio) - 1;
                if (Math.abs(diff) > 0.01f) {
                    if (diff > 0) {
                        // Horizontal scale, limit by with
                        height = (int) (width / ratio);
                    } else {
                        // Vertical Scale, limit by height
                        width = (int) (height * ratio);
                    }
                }
                drawRect.set(layoutRect.left, layoutRect.top, layoutRect.left + width, layoutRect.top + height);
                bufferCanvas.drawBitmap(thumbnail, null, drawRect, null);

                if(borderPaint != null) {
                    borderRect.set(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
                    bufferCanvas.drawRoundRect(borderRect, 10, 10, borderPaint);
                }
            }
        }

        canvas.drawBitmap(buffer, 0, 0, null);
    }

    /**
     * Use this border paint (if not null) to draw a border around the frame.
     * If null, no border will be drawn.
     * Remember to set a width that suits the modifier you apply.
     * @param borderPaint The paint to use.
     */
    public void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }
}
