/*
 * Combines filters with a logical AND and stops at the first one that rejects the asset.
 */
package com.branovex.playmaker.app;

import com.branovex.playmaker.app.data.Asset;

/**
 * Matches an asset only when every one of its filters does.
 */
public class AllOfFilter implements AssetFilter {

    private final AssetFilter[] filters;

    public AllOfFilter(AssetFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean matches(Asset asset) {
        // With no filters the loop is skipped and every asset matches.
        for (AssetFilter filter : filters) {
            if (!filter.matches(asset)) {
                return false;
            }
        }
        return true;
    }
}
