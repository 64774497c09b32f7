/*
 * Implements ExoPlayer's MediaSourceCaller, through which a MediaSource reports timeline
 * refreshes, and keeps a reference to one SmoothStreamDownloadTask.
 */
package com.branovex.sdk.downloader;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

class SourceInfoCallback implements MediaSource.MediaSourceCaller {

    final SmoothStreamDownloadTask smoothStreamDownloadTask;

    SourceInfoCallback( SmoothStreamDownloadTask smoothStreamDownloadTask ) {
        this.smoothStreamDownloadTask = smoothStreamDownloadTask;
    }

    @Override
    public void onSourceInfoRefreshed( MediaSource source, Timeline timeline ) {

    }

}
