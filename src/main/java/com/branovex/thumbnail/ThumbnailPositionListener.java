package com.branovex.thumbnail;

import com.branovex.android.player.PlaybackEventAdapter;

/**
 * Submits an index refresh to the loader's single-threaded executor on every progress update.
 */
class ThumbnailPositionListener extends PlaybackEventAdapter {

    final
    ThumbnailLoader loader;

    ThumbnailPositionListener(ThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onProgressUpdate(long timestamp, long duration) {
        // Refresh the index on every progress update
        loader.loaderExecutor.submit(new ThumbnailIndexRefreshTask(this));
    }
}
