/*
 * Downloads one image off the UI thread and, back on the UI thread, adds the decoded bitmap to the
 * image pool under its URL. doInBackground stores the URL and any exception in fields that
 * onPostExecute reads afterwards, so each instance handles one execution.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.branovex.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Used to asynchronously download bitmaps from a URL and put them in the ImagePool
 */
class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private String url;
    private Exception error;

    private ImagePool imagePool = null;

    ImageDownloadTask(ImagePool pool) {
        imagePool = pool;
    }

    private Bitmap downloadBitmap(String url) throws IOException {
        URL requestUrl = new URL(url);
        InputStream inputStream = requestUrl.openConnection().getInputStream();

        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * Only the first argument is used; any exception, including a malformed URL or an empty
     * argument array, is kept for onPostExecute instead of propagating.
     */
    protected Bitmap doInBackground(String... urls) {
        try {
            url = urls[0];
            return downloadBitmap(url);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    protected void onPostExecute(Bitmap bitmap) {
        if (error == null) {
            if (bitmap != null) {
                imagePool.addImageFromBitmap(url, bitmap);
            } else {
                // A null bitmap with no error means the stream was read but could not be decoded.
                Logger.error("ImageDownloadTask", "Unable to add subtitle image to pool: " + url);
            }
        } else {
            Logger.error("ImageDownloadTask", "Unable to load subtitle image from '" + url + "': " + error.getMessage(), error);
        }
    }
}
