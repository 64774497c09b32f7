package com.branovex.thumbnail;

import com.branovex.android.player.ComponentEventAdapter;
import com.branovex.android.player.PlayerController;

class ThumbnailReleaseListener extends ComponentEventAdapter {

    final
    ThumbnailLoader loader;

    final
    ThumbnailSource dataSource;

    ThumbnailReleaseListener(ThumbnailLoader loader, ThumbnailSource dataSource) {
        this.loader = loader;
        this.dataSource = dataSource;
    }

    @Override
    public void onPlayerDestroyed(PlayerController player) {
        // On destroy, unregisters the position listener, releases the source under its lock, and
        // interrupts both executors.
        player.removeListener(loader.listener);
        synchronized (dataSource) {
            dataSource.release();
        }
        loader.loaderExecutor.shutdownNow();
        loader.providerExecutor.shutdownNow();
    }
}
