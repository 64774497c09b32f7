/*
 * Single-method predicate on Asset, implemented by the filters in this package.
 */
package com.branovex.playmaker.app;

import com.branovex.playmaker.app.data.Asset;

/**
 * Decides whether an asset is shown in a stream list.
 */
public interface AssetFilter {

    boolean matches(Asset asset);
}
