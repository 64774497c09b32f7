/*
 * Case-insensitive substring search over an asset's name and the decimal form of its id.
 */
package com.branovex.playmaker.app;

import com.branovex.playmaker.app.data.Asset;

import java.util.Locale;

/**
 * Search filter: the query is matched, ignoring case, against the asset name and its id.
 */
public class NameOrIdFilter implements AssetFilter {

    private final String query;

    public NameOrIdFilter(String query) {
        // The query must be non-null. A query of only spaces trims to empty, and every name and id
        // contains the empty string.
        this.query = query.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean matches(Asset asset) {
        if (asset.name != null && asset.name.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        return Long.toString(asset.id).contains(query);
    }
}
