/*
 * Keeps decoded subtitle bitmaps in a cache keyed by image id or URI and draws them onto the
 * canvas supplied through setCanvas. Native code calls the private methods to store images (from
 * Base64 data, raw bytes or a URI to download), to ask for their sizes and to draw them, and DVB
 * decoding adds bitmaps directly through addImageFromBitmap. Every access to the cache map happens
 * inside synchronized(this). URIs with a download in progress are tracked in a separate concurrent
 * map, so a URI already being fetched is not requested again.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import com.branovex.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ImagePool {
    private static final String TAG = "ImagePool";
    /**
     * Passed to the cache constructor as its size.
     */
    private static final int IMAGE_POOL_SIZE = 10;

    private static final Paint IMAGE_PAINT = new Paint();

    private Canvas subtitlesCanvas;

    private Map<String, Bitmap> imagePool = new BitmapLruCache(this, IMAGE_POOL_SIZE);

    /**
     * Holds URIs whose download has been started but whose bitmap has not yet been added; the key
     * and the value are both the URI.
     */
    private ConcurrentHashMap<String, String> pendingDownloadURLs = new ConcurrentHashMap<String, String>();

    //Called from JNI
    private Bitmap addImageFromByteArray(String imageId, byte[] data, long dataLength) {
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, (int) dataLength);

        if (image == null) {
            Logger.error(TAG, "addImageFromByteArray() - Image is null after decode!!");
            return null;
        }

        addImageFromBitmap(imageId, image);

        return image;
    }

    /**
     * The pending entry is removed first, so a later addImageFromURI for the same key can start a
     * new download if the bitmap is no longer in the pool.
     */
    void addImageFromBitmap(String imageId, Bitmap image) {
        pendingDownloadURLs.remove(imageId);

        synchronized (this) {
            imagePool.put(imageId, image);
        }
    }

    //Called from JNI
    private boolean addImageFromURI(String uri) {
        boolean doDownload = false;

        synchronized (this) {
            // A download starts only when the URI is neither pending nor already pooled, so
            // repeated requests while one is in flight don't start another.
            doDownload = !pendingDownloadURLs.containsKey(uri) && !imagePool.containsKey(uri);
        }

        if (doDownload) {
            pendingDownloadURLs.put(uri, uri);

            synchronized (this) {
                new ImageDownloadTask(this).execute(uri);
            }
        }
        // The result is true whether or not a download was started.
        return true;
    }

    //Called from JNI
    private void drawImageFromId(String imageId, int x, int y, int width, int height) {
        Bitmap image = null;

        synchronized (this) {
            image = imagePool.get(imageId);
        }

        if (image != null)
            renderImage(x, y, width, height, image);
    }

    //Called from JNI
    private void drawImageFromURI(String uri, int x, int y, int width, int height) {
        Bitmap image = null;

        synchronized (this) {
            image = imagePool.get(uri);
        }

        if (image != null)
            renderImage(x, y, width, height, image);
    }

    /**
     * The whole bitmap is scaled into the destination rectangle; for example, a 200x100 image with
     * x=10, y=20, width=100, height=50 is drawn into (10,20)-(110,70) at half size. Nothing is
     * drawn until setCanvas has supplied a canvas.
     */
    private void renderImage(int x, int y, int width, int height, Bitmap image) {
        if (subtitlesCanvas == null || image == null)
            return;

        Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(x, y, x + width, y + height);

        subtitlesCanvas.drawBitmap(image, src, dest, IMAGE_PAINT);
    }

    //Called from JNI
    private Point storeImageFromData(String imageId, String imageData) {
        Bitmap image = null;

        synchronized (this) {
            image = imagePool.get(imageId);
        }

        if (image == null) {
            try {
                byte[] imageByteArray = Base64.decode(imageData, Base64.DEFAULT);

                image = addImageFromByteArray(imageId, imageByteArray, imageByteArray.length);

                if (image != null)
                    return new Point(image.getWidth(), image.getHeight());
            } catch (Exception e) {
                Logger.error(TAG, "Error while decoding embedded image " + imageId + ": " + e.getMessage(), e);
            }

            return null;
        }

        return new Point(image.getWidth(), image.getHeight());
    }

    //Called from JNI
    private Point storeImageFromURI(String imageURI) {
        Bitmap image = null;

        synchronized (this) {
            image = imagePool.get(imageURI);
        }

        if (image == null) {
            this.addImageFromURI(imageURI);
            return null;
        }

        return new Point(image.getWidth(), image.getHeight());
    }

    void clear() {
        synchronized (this) {
            imagePool.clear();
        }
    }

    void setCanvas(Canvas canvas) {
        this.subtitlesCanvas = canvas;
    }
}
