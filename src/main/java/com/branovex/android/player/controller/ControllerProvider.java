package com.branovex.android.player.controller;

import com.branovex.android.player.MediaItemConfig;

import java.util.Collection;

/**
 * Implemented by MultiControllerPlaylist. ControllerPool asks it which configs must not be
 * reclaimed.
 */
interface ControllerProvider {
    /**
     * Returns a Collection of the currently active PlayerConfigs.
     * <p>
     * Helps to synchronize the internal Player Controllers. The set
     * returned here is guaranteed to be non-null, though it can
     * be empty.
     *
     * @return A Collection (possibly empty)
     */
    Collection<MediaItemConfig> getActiveConfigs();
}
