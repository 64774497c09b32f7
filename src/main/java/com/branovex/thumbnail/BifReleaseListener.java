/*
 * When the player is destroyed, releases the thumbnail source if one was given and interrupts both
 * of the loader's executors, so running index and frame tasks are interrupted and no new ones are
 * accepted.
 */
package com.branovex.thumbnail;

import com.branovex.android.player.ComponentEventAdapter;
import com.branovex.android.player.PlayerController;

class BifReleaseListener extends ComponentEventAdapter {

    final
    BifThumbnailLoader loader;

    final
    ThumbnailSource dataSource;

    BifReleaseListener(BifThumbnailLoader loader, ThumbnailSource dataSource) {
        this.loader = loader;
        this.dataSource = dataSource;
    }

    @Override
    public void onPlayerDestroyed(PlayerController player) {
        if (dataSource != null) {
            dataSource.release();
        }
        loader.indexExecutor.shutdownNow();
        loader.loadExecutor.shutdownNow();
    }
}
