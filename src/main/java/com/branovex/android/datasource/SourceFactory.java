package com.branovex.android.datasource;

import android.os.Bundle;

import java.io.File;

/**
 * Maps a content id to the download targets that will be stored under dir.
 */
public interface SourceFactory {
    /**
     * Construct a list of sources for a contentId.
     *
     * @param contentId a unique content id
     * @param dir the root directory to prefix the output path
     * @param config additional points describing the content you want to download
     * @return array of sources to download
     */
    DownloadTarget[] createSources(final String contentId, final File dir, final Bundle config);
}
