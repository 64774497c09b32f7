package com.branovex.thumbnail;

import com.branovex.android.player.PlaybackEventAdapter;

/**
 * Submits an index refresh to the loader's single-threaded executor on every seek range update.
 */
class ThumbnailPositionListener extends PlaybackEventAdapter {

    final
    ThumbnailLoader loader;

    ThumbnailPositionListener(ThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSeekRangeChanged(long rangeStartMs, long rangeEndMs) {
        // Refresh the index on every seek range update
        loader.loaderExecutor.submit(new ThumbnailIndexRefreshTask(this));
    }
}
