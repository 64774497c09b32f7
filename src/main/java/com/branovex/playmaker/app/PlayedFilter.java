/*
 * Accepts an asset that has a last-played time or a positive play count; either one suffices.
 */
package com.branovex.playmaker.app;

import com.branovex.playmaker.app.data.Asset;

/**
 * Keeps only assets that were played at least once, for the recently played list.
 */
public class PlayedFilter implements AssetFilter {

    @Override
    public boolean matches(Asset asset) {
        return asset.lastPlayed != null || asset.playCount > 0;
    }
}
