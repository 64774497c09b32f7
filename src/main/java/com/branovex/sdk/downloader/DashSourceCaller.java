/*
 * Serves as the required caller when TrackDownload prepares a DASH media source only to read its
 * track groups. Its refresh callback takes no action, and it keeps a reference to the owning
 * TrackDownload.
 */
package com.branovex.sdk.downloader;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

class DashSourceCaller implements MediaSource.MediaSourceCaller {
    final TrackDownload trackDownload;

    DashSourceCaller(TrackDownload trackDownload) {
        this.trackDownload = trackDownload;
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
    }
}
