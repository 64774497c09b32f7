// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.smoothstreaming;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.ChunkMediaPeriod;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * The period of a SmoothStreaming manifest. Track group i is stream element i. The tracks are
 * known from the manifest, so the period is prepared at once. Once tracks are selected, the
 * fragments of each selected stream element are loaded through a chunk source of the source's
 * factory.
 */
final class SsMediaPeriod extends ChunkMediaPeriod {

    private final TrackGroupArray trackGroups;
    private final SsChunkSource.Factory chunkSourceFactory;
    private final LoaderErrorThrower manifestLoaderErrorThrower;
    @Nullable private final TransferListener transferListener;
    private SsManifest manifest;

    SsMediaPeriod(SsManifest manifest, MediaSourceEventListener.EventDispatcher eventDispatcher,
            SsChunkSource.Factory chunkSourceFactory, LoaderErrorThrower manifestLoaderErrorThrower,
            @Nullable TransferListener transferListener, RetryCounter segmentsRetryCounter) {
        super(eventDispatcher, segmentsRetryCounter, "SsMediaPeriod:Loader");
        this.manifest = manifest;
        this.chunkSourceFactory = chunkSourceFactory;
        this.manifestLoaderErrorThrower = manifestLoaderErrorThrower;
        this.transferListener = transferListener;
        TrackGroup[] groups = new TrackGroup[manifest.streamElements.length];
        for (int i = 0; i < groups.length; i++) {
            SsManifest.StreamElement element = manifest.streamElements[i];
            String id = element.name != null ? element.name : Integer.toString(i);
            groups[i] = new TrackGroup(id, new int[0], C.INDEX_UNSET, element.formats);
        }
        this.trackGroups = new TrackGroupArray(groups);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    /** Hands a reloaded manifest to the chunk sources. */
    void updateManifest(SsManifest manifest) {
        this.manifest = manifest;
        for (ChunkSource source : chunkLoader.getChunkSources()) {
            ((SsChunkSource) source).updateManifest(manifest);
        }
    }

    @Override
    @Nullable
    public ChunkSource createChunkSource(int groupIndex, TrackSelection selection) {
        return chunkSourceFactory.createChunkSource(manifestLoaderErrorThrower, manifest, groupIndex, selection,
                transferListener);
    }

    @Override
    public int getTrackType(int groupIndex) {
        return manifest.streamElements[groupIndex].type;
    }
}
