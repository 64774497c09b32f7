package com.branovex.thumbnail;

import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.io.InputStream;

class BifLoadTask implements Runnable {

    final
    BifThumbnailLoader loader;

    BifLoadTask(BifThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        try {
            // If the source is ready, the whole file is read and parsed under the lock and
            // then the pending request is delivered. Otherwise the index is parsed from the stream
            // outside the lock, with the loader passed in.
            if (loader.dataSource.isReady()) {
                byte[] data = loader.dataSource.readBytes(loader.uri);
                synchronized (loader.lock) {
                    loader.index = new BifThumbnailLoader.BifIndex();
                    loader.index.parseBytes(data);
                }
                loader.deliverPending(-1);
            } else {
                try (InputStream inputStream = loader.dataSource.openStream(loader.uri)) {
                    synchronized (loader.lock) {
                        loader.index = new BifThumbnailLoader.BifIndex();
                    }
                    loader.index.parse(inputStream, loader);
                }
            }
        } catch (Exception ex) {
            if (loader.player != null) {
                loader.player.getEventDispatcher().notifyError(
                        new BranovexPlayerException(
                                1,
                                24,
                                "Error while downloading thumbnail data.",
                                ex)
                );
            }
        } finally {
            // Whether the load succeeds or fails, the index executor accepts no more tasks after
            // this one.
            loader.indexExecutor.shutdown();
        }
    }
}
