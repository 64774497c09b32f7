// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunkIterator;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;
import com.google.android.exoplayer2.source.chunk.ContainerMediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest.StreamElement;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;

/** Gives the chunks (fragments) of the selected quality level of one stream element in order. */
public class DefaultSsChunkSource implements SsChunkSource {

    /** Creates chunk sources that read through data sources of one factory. */
    public static final class Factory implements SsChunkSource.Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public SsChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
                int elementIndex, TrackSelection trackSelection, @Nullable TransferListener transferListener) {
            DataSource dataSource = dataSourceFactory.createDataSource();
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return new DefaultSsChunkSource(manifestLoaderErrorThrower, manifest, elementIndex, trackSelection,
                    dataSource);
        }
    }

    private final LoaderErrorThrower manifestLoaderErrorThrower;
    private final int streamElementIndex;
    private final TrackSelection trackSelection;
    private final ChunkExtractorWrapper[] extractorWrappers;
    private final DataSource dataSource;

    private SsManifest manifest;
    private int currentManifestChunkOffset;
    @Nullable
    private IOException fatalError;

    public DefaultSsChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
            int streamElementIndex, TrackSelection trackSelection, DataSource dataSource) {
        this.manifestLoaderErrorThrower = manifestLoaderErrorThrower;
        this.manifest = manifest;
        this.streamElementIndex = streamElementIndex;
        this.trackSelection = trackSelection;
        this.dataSource = dataSource;
        StreamElement streamElement = manifest.streamElements[streamElementIndex];
        extractorWrappers = new ChunkExtractorWrapper[trackSelection.length()];
        for (int i = 0; i < extractorWrappers.length; i++) {
            int manifestTrackIndex = trackSelection.getIndexInTrackGroup(i);
            // Each extractor here is a plain FragmentedMp4Extractor with no track. ExoPlayer's
            // chunk source builds it from a Track made from the manifest (timescale, format and
            // track encryption boxes), with workaround flags set, because SmoothStreaming
            // fragments carry no moov box of their own.
            extractorWrappers[i] = new ChunkExtractorWrapper(new FragmentedMp4Extractor(), streamElement.type,
                    streamElement.formats[manifestTrackIndex]);
        }
    }

    @Override
    public void updateManifest(SsManifest newManifest) {
        StreamElement currentElement = manifest.streamElements[streamElementIndex];
        int currentElementChunkCount = currentElement.chunkCount;
        StreamElement newElement = newManifest.streamElements[streamElementIndex];
        if (currentElementChunkCount == 0 || newElement.chunkCount == 0) {
            // There's no overlap between the old and new elements because at least one is empty.
            currentManifestChunkOffset += currentElementChunkCount;
        } else {
            long currentElementEndTimeUs = currentElement.getStartTimeUs(currentElementChunkCount - 1)
                    + currentElement.getChunkDurationUs(currentElementChunkCount - 1);
            long newElementStartTimeUs = newElement.getStartTimeUs(0);
            if (currentElementEndTimeUs <= newElementStartTimeUs) {
                // There's no overlap between the old and new elements.
                currentManifestChunkOffset += currentElementChunkCount;
            } else {
                // The new element overlaps with the old one.
                currentManifestChunkOffset += currentElement.getChunkIndex(newElementStartTimeUs);
            }
        }
        manifest = newManifest;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
        manifestLoaderErrorThrower.maybeThrowError();
    }

    @Override
    public void getNextChunk(long playbackPositionUs, long loadPositionUs, List<? extends MediaChunk> queue,
            ChunkHolder out) {
        if (fatalError != null) {
            return;
        }
        StreamElement streamElement = manifest.streamElements[streamElementIndex];
        if (streamElement.chunkCount == 0) {
            // There aren't any chunks for us to load.
            out.endOfStream = !manifest.isLive;
            return;
        }

        int chunkIndex;
        if (queue.isEmpty()) {
            chunkIndex = streamElement.getChunkIndex(loadPositionUs);
        } else {
            chunkIndex = (int) (queue.get(queue.size() - 1).getNextChunkIndex() - currentManifestChunkOffset);
            if (chunkIndex < 0) {
                // This is before the first chunk in the current manifest.
                fatalError = new BehindLiveWindowException();
                return;
            }
        }

        if (chunkIndex >= streamElement.chunkCount) {
            // This is beyond the last chunk in the current manifest.
            out.endOfStream = !manifest.isLive;
            return;
        }

        long bufferedDurationUs = loadPositionUs - playbackPositionUs;
        MediaChunkIterator[] chunkIterators = new MediaChunkIterator[trackSelection.length()];
        for (int i = 0; i < chunkIterators.length; i++) {
            chunkIterators[i] = new StreamElementIterator(streamElement, chunkIndex, streamElement.chunkCount - 1);
        }
        // The time to the live edge is always C.TIME_UNSET in this stub. ExoPlayer's chunk source
        // computes it for live manifests from the end of the last chunk of the stream element, so
        // adaptive selection here never sees how close playback is to the live edge.
        trackSelection.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, C.TIME_UNSET, queue,
                chunkIterators);

        long chunkStartTimeUs = streamElement.getStartTimeUs(chunkIndex);
        long chunkEndTimeUs = chunkStartTimeUs + streamElement.getChunkDurationUs(chunkIndex);
        long chunkSeekTimeUs = queue.isEmpty() ? loadPositionUs : C.TIME_UNSET;
        int currentAbsoluteChunkIndex = chunkIndex + currentManifestChunkOffset;

        int trackSelectionIndex = trackSelection.getSelectedIndex();
        ChunkExtractorWrapper extractorWrapper = extractorWrappers[trackSelectionIndex];

        int manifestTrackIndex = trackSelection.getIndexInTrackGroup(trackSelectionIndex);
        Uri uri = streamElement.buildRequestUri(manifestTrackIndex, chunkIndex);

        DataSpec dataSpec = new DataSpec(uri, 0, C.LENGTH_UNSET, null);
        out.chunk = new ContainerMediaChunk(dataSource, dataSpec, trackSelection.getSelectedFormat(),
                trackSelection.getSelectionReason(), trackSelection.getSelectionData(), chunkStartTimeUs,
                chunkEndTimeUs, chunkSeekTimeUs, C.TIME_UNSET, currentAbsoluteChunkIndex, extractorWrapper);
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
        // Nothing to update: SmoothStreaming has no initialization chunks.
    }

    /** Iterates over the chunks of a stream element. */
    private static final class StreamElementIterator extends BaseMediaChunkIterator {

        private final StreamElement streamElement;

        StreamElementIterator(StreamElement streamElement, int chunkIndex, int lastChunkIndex) {
            super(chunkIndex, lastChunkIndex);
            this.streamElement = streamElement;
        }

        @Override
        public long getChunkStartTimeUs() {
            checkInBounds();
            return streamElement.getStartTimeUs((int) getCurrentIndex());
        }

        @Override
        public long getChunkEndTimeUs() {
            long chunkStartTimeUs = getChunkStartTimeUs();
            return chunkStartTimeUs + streamElement.getChunkDurationUs((int) getCurrentIndex());
        }
    }
}
