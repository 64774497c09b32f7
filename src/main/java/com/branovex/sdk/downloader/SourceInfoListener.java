/*
 * Serves as the MediaSourceCaller that DashDownloader passes when preparing its DASH media source,
 * and keeps a reference to that downloader.
 */
package com.branovex.sdk.downloader;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

class SourceInfoListener implements MediaSource.MediaSourceCaller {

    final DashDownloader downloader;

    SourceInfoListener(DashDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {

    }

}
