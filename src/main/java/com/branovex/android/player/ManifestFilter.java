/*
 * Maps a filterable manifest to another manifest of the same type.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.offline.FilterableManifest;

public interface ManifestFilter<T extends FilterableManifest> {
    T filter(T manifest);
}
