// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.smoothstreaming;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

/** A chunk source for one SmoothStreaming stream element. */
public interface SsChunkSource extends ChunkSource {

    /** Creates SmoothStreaming chunk sources. */
    interface Factory {
        SsChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
                int streamElementIndex, TrackSelection trackSelection, @Nullable TransferListener transferListener);
    }

    /** Updates the manifest the source works from. */
    void updateManifest(SsManifest newManifest);
}
