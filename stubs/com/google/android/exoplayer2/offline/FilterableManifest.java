// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.offline;

import java.util.List;

/**
 * A manifest that can be narrowed to a set of tracks.
 *
 * @param <T> the manifest type
 */
public interface FilterableManifest<T> {

    /** Returns a copy of the manifest that holds only the tracks named by the keys. */
    T copy(List<StreamKey> streamKeys);
}
