// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;

import java.io.IOException;

/**
 * The period of a SmoothStreaming manifest. Track group i is stream element i. The tracks are
 * known from the manifest, so the period is prepared at once.
 */
final class SsMediaPeriod implements MediaPeriod {

    private final TrackGroupArray trackGroups;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private boolean released;

    SsMediaPeriod(SsManifest manifest, MediaSourceEventListener.EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
        TrackGroup[] groups = new TrackGroup[manifest.streamElements.length];
        for (int i = 0; i < groups.length; i++) {
            SsManifest.StreamElement element = manifest.streamElements[i];
            String id = element.name != null ? element.name : Integer.toString(i);
            groups[i] = new TrackGroup(id, new int[0], C.INDEX_UNSET, element.formats);
        }
        this.trackGroups = new TrackGroupArray(groups);
        eventDispatcher.mediaPeriodCreated();
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // Nothing is loaded to prepare.
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long getBufferedPositionUs() {
        // The stand-in engine loads no samples; the period counts as fully buffered.
        return Long.MIN_VALUE;
    }

    @Override
    public long seekToUs(long positionUs) {
        return positionUs;
    }

    void release() {
        if (!released) {
            released = true;
            eventDispatcher.mediaPeriodReleased();
        }
    }
}
