/*
 * Declares a source for a converter that turns TrackInfo objects into Android Bundles.
 */
package com.branovex.android.analytics;

import android.os.Bundle;

public interface MetadataProvider {
    BundleConverter getBundleConverter();

    public interface BundleConverter {
        Bundle toBundle(TrackInfo trackInfo);
    }
}
