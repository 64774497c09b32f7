/*
 * Adapts an ExoPlayer DataSource to ThumbnailSource: every openStream wraps the same DataSource in
 * a new DataSourceInputStream for a DataSpec of the URI, readBytes reads that stream through
 * IoUtil, release does nothing and isReady always reports true.
 */
package com.branovex.thumbnail;

import android.net.Uri;

import com.branovex.utils.IoUtil;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.InputStream;

public class DataSourceThumbnailLoader implements ThumbnailSource {
    private final DataSource dataSource;

    public DataSourceThumbnailLoader(DataSource source) {
        this.dataSource = source;
    }

    @Override
    public void release() {
        // Nothing
    }

    @Override
    public byte[] readBytes(Uri uri) throws Exception {
        InputStream stream = openStream(uri);
        return IoUtil.readBytes(stream);
    }

    @Override
    public InputStream openStream(Uri uri) throws Exception {
        return new DataSourceInputStream(dataSource, new DataSpec(uri));
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
