// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DataSource;

/** Creates the data sources an HLS source reads playlists and segments with. */
public interface HlsDataSourceFactory {

    /** Creates a data source for data of one C.DATA_TYPE_* (playlists are DATA_TYPE_MANIFEST). */
    DataSource createDataSource(int dataType);
}
