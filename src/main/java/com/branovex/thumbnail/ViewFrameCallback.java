/*
 * Delivers provider results to a ThumbnailView by storing the bitmap in its thumbnail field and
 * invalidating it, so the next onDraw shows it; timeUs is ignored.
 */
package com.branovex.thumbnail;

import android.graphics.Bitmap;

/**
 * Callback that posts the output to the view
 */
class ViewFrameCallback implements ThumbnailProvider.Callback {
    final ThumbnailView view;

    ViewFrameCallback(ThumbnailView view) {
        this.view = view;
    }

    @Override
    public void onThumbnail(long timeUs, Bitmap bitmap) {
        view.thumbnail = bitmap;
        view.invalidate();
    }
}
