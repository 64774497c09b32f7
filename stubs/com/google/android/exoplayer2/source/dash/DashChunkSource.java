// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;

/** A chunk source for the representations of DASH adaptation sets. */
public interface DashChunkSource extends ChunkSource {

    /** Creates DASH chunk sources. */
    interface Factory {
        /**
         * @param manifestLoaderErrorThrower throws manifest load errors
         * @param manifest the manifest
         * @param periodIndex the period
         * @param adaptationSetIndices the adaptation sets whose representations the selection covers
         * @param trackSelection the selection over those representations
         * @param trackType the C.TRACK_TYPE_* of the track
         * @param elapsedRealtimeOffsetMs server clock minus the device's elapsed realtime (live)
         * @param enableEventMessageTrack whether an emsg track is exposed
         * @param closedCaptionFormats caption formats carried in the media
         * @param alignOnSegments whether live positions are aligned on segment starts
         * @param everyVideoFrameIsSyncFrame whether every video frame is treated as a key frame
         * @param transferListener listener of the chunk data transfers, or null
         * @param segmentsRetryCounter retry policy of segment loads, or null for the default
         * @param sourceErrorListener told of segment load errors, or null
         */
        DashChunkSource createDashChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest,
                int periodIndex, int[] adaptationSetIndices, TrackSelection trackSelection, int trackType,
                long elapsedRealtimeOffsetMs, boolean enableEventMessageTrack, List<Format> closedCaptionFormats,
                boolean alignOnSegments, boolean everyVideoFrameIsSyncFrame,
                @Nullable TransferListener transferListener, @Nullable RetryCounter segmentsRetryCounter,
                @Nullable MediaSource.SourceErrorListener sourceErrorListener);
    }

    /** Updates the manifest the source works from. */
    void updateManifest(DashManifest newManifest, int periodIndex);
}
