package com.branovex.thumbnail;

class ThumbnailIndexLoadTask implements Runnable {

    final
    ThumbnailLoader loader;

    ThumbnailIndexLoadTask(ThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // The refresh runs first, so the pending request retried by dispatchPending can find an
        // index.
        loader.refreshIndex();
        // Ok, we have an index now, in case we were requested to deliver some thumbs
        loader.dispatchPending(-1);
    }
}
