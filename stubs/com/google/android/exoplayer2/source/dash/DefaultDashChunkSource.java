// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunkIterator;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;
import com.google.android.exoplayer2.source.chunk.ContainerMediaChunk;
import com.google.android.exoplayer2.source.chunk.InitializationChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.source.chunk.SingleSampleMediaChunk;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.SingleSegmentIndex;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the chunks of the selected DASH representation: first its initialization (and index)
 * data, then its segments in order.
 */
public class DefaultDashChunkSource implements DashChunkSource {

    /** Creates chunk sources that read through data sources of one factory. */
    public static final class Factory implements DashChunkSource.Factory {

        private final DataSource.Factory dataSourceFactory;
        private final int maxSegmentsPerLoad;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, 1);
        }

        public Factory(DataSource.Factory dataSourceFactory, int maxSegmentsPerLoad) {
            this.dataSourceFactory = dataSourceFactory;
            this.maxSegmentsPerLoad = maxSegmentsPerLoad;
        }

        @Override
        public DashChunkSource createDashChunkSource(LoaderErrorThrower manifestLoaderErrorThrower,
                DashManifest manifest, int periodIndex, int[] adaptationSetIndices, TrackSelection trackSelection,
                int trackType, long elapsedRealtimeOffsetMs, boolean enableEventMessageTrack,
                List<Format> closedCaptionFormats, boolean alignOnSegments, boolean everyVideoFrameIsSyncFrame,
                @Nullable TransferListener transferListener, @Nullable RetryCounter segmentsRetryCounter,
                @Nullable MediaSource.SourceErrorListener sourceErrorListener) {
            DataSource dataSource = dataSourceFactory.createDataSource();
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return new DefaultDashChunkSource(manifestLoaderErrorThrower, manifest, periodIndex,
                    adaptationSetIndices, trackSelection, trackType, dataSource, elapsedRealtimeOffsetMs,
                    maxSegmentsPerLoad, enableEventMessageTrack, closedCaptionFormats);
        }
    }

    private final LoaderErrorThrower manifestLoaderErrorThrower;
    private final int[] adaptationSetIndices;
    private final TrackSelection trackSelection;
    private final int trackType;
    private final DataSource dataSource;
    private final long elapsedRealtimeOffsetMs;
    private final int maxSegmentsPerLoad;

    protected final RepresentationHolder[] representationHolders;

    private DashManifest manifest;
    private int periodIndex;
    @Nullable
    private IOException fatalError;

    /**
     * enableEventMessageTrack and closedCaptionFormats are never stored or used in this stub, so
     * they never reach the extractors. ExoPlayer passes them to each RepresentationHolder, so that
     * fragmented MP4 extraction also exposes an event-message track and the given closed-caption
     * tracks.
     */
    public DefaultDashChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest,
            int periodIndex, int[] adaptationSetIndices, TrackSelection trackSelection, int trackType,
            DataSource dataSource, long elapsedRealtimeOffsetMs, int maxSegmentsPerLoad,
            boolean enableEventMessageTrack, List<Format> closedCaptionFormats) {
        this.manifestLoaderErrorThrower = manifestLoaderErrorThrower;
        this.manifest = manifest;
        this.adaptationSetIndices = adaptationSetIndices;
        this.trackSelection = trackSelection;
        this.trackType = trackType;
        this.dataSource = dataSource;
        this.periodIndex = periodIndex;
        this.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;
        this.maxSegmentsPerLoad = maxSegmentsPerLoad;

        long periodDurationUs = manifest.getPeriodDurationUs(periodIndex);
        List<Representation> representations = getRepresentations();
        representationHolders = new RepresentationHolder[trackSelection.length()];
        for (int i = 0; i < representationHolders.length; i++) {
            Representation representation = representations.get(trackSelection.getIndexInTrackGroup(i));
            representationHolders[i] = new RepresentationHolder(periodDurationUs, trackType, representation);
        }
    }

    @Override
    public void updateManifest(DashManifest newManifest, int newPeriodIndex) {
        try {
            manifest = newManifest;
            periodIndex = newPeriodIndex;
            long periodDurationUs = manifest.getPeriodDurationUs(periodIndex);
            List<Representation> representations = getRepresentations();
            for (int i = 0; i < representationHolders.length; i++) {
                Representation representation = representations.get(trackSelection.getIndexInTrackGroup(i));
                representationHolders[i] = representationHolders[i].copyWithNewRepresentation(periodDurationUs,
                        representation);
            }
        } catch (BehindLiveWindowException e) {
            fatalError = e;
        }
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
        long bufferedDurationUs = loadPositionUs - playbackPositionUs;
        long nowUnixTimeUs = getNowUnixTimeUs();
        MediaChunk previous = queue.isEmpty() ? null : queue.get(queue.size() - 1);
        MediaChunkIterator[] chunkIterators = new MediaChunkIterator[trackSelection.length()];
        for (int i = 0; i < chunkIterators.length; i++) {
            RepresentationHolder holder = representationHolders[i];
            if (holder.segmentIndex == null) {
                chunkIterators[i] = MediaChunkIterator.EMPTY;
            } else {
                long firstAvailable = holder.getFirstAvailableSegmentNum(manifest, periodIndex, nowUnixTimeUs);
                long lastAvailable = holder.getLastAvailableSegmentNum(manifest, periodIndex, nowUnixTimeUs);
                long segmentNum = getSegmentNum(holder, previous, loadPositionUs, firstAvailable, lastAvailable);
                chunkIterators[i] = segmentNum < firstAvailable ? MediaChunkIterator.EMPTY
                        : new RepresentationSegmentIterator(holder, segmentNum, lastAvailable);
            }
        }
        // This stub always passes C.TIME_UNSET as the third argument. ExoPlayer passes the time
        // remaining to the live edge, which lets adaptive track selection take a live stream's
        // closeness to its edge into account.
        trackSelection.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, C.TIME_UNSET, queue,
                chunkIterators);

        RepresentationHolder representationHolder = representationHolders[trackSelection.getSelectedIndex()];

        if (representationHolder.extractorWrapper != null) {
            Representation selectedRepresentation = representationHolder.representation;
            RangedUri pendingInitializationUri = null;
            RangedUri pendingIndexUri = null;
            if (representationHolder.extractorWrapper.getSampleFormats() == null
                    && !representationHolder.initializationLoaded) {
                pendingInitializationUri = selectedRepresentation.getInitializationUri();
            }
            if (representationHolder.segmentIndex == null) {
                pendingIndexUri = selectedRepresentation.getIndexUri();
            }
            if (pendingInitializationUri != null || pendingIndexUri != null) {
                out.chunk = newInitializationChunk(representationHolder, dataSource,
                        trackSelection.getSelectedFormat(), trackSelection.getSelectionReason(),
                        trackSelection.getSelectionData(), pendingInitializationUri, pendingIndexUri);
                return;
            }
        }

        long periodDurationUs = representationHolder.periodDurationUs;
        boolean periodEnded = periodDurationUs != C.TIME_UNSET;

        if (representationHolder.getSegmentCount() == 0) {
            out.endOfStream = periodEnded;
            return;
        }

        long firstAvailableSegmentNum =
                representationHolder.getFirstAvailableSegmentNum(manifest, periodIndex, nowUnixTimeUs);
        long lastAvailableSegmentNum =
                representationHolder.getLastAvailableSegmentNum(manifest, periodIndex, nowUnixTimeUs);

        long segmentNum = getSegmentNum(representationHolder, previous, loadPositionUs, firstAvailableSegmentNum,
                lastAvailableSegmentNum);
        if (segmentNum < firstAvailableSegmentNum) {
            // The segment is no longer available.
            fatalError = new BehindLiveWindowException();
            return;
        }
        if (segmentNum > lastAvailableSegmentNum) {
            // The segment is not yet available.
            out.endOfStream = periodEnded;
            return;
        }
        if (periodEnded && representationHolder.getSegmentStartTimeUs(segmentNum) >= periodDurationUs) {
            // The segment starts after the period.
            out.endOfStream = true;
            return;
        }

        int maxSegmentCount = (int) Math.min(maxSegmentsPerLoad, lastAvailableSegmentNum - segmentNum + 1);
        if (periodDurationUs != C.TIME_UNSET) {
            while (maxSegmentCount > 1
                    && representationHolder.getSegmentStartTimeUs(segmentNum + maxSegmentCount - 1)
                    >= periodDurationUs) {
                maxSegmentCount--;
            }
        }

        long seekTimeUs = queue.isEmpty() ? loadPositionUs : C.TIME_UNSET;
        out.chunk = newMediaChunk(representationHolder, dataSource, trackSelection.getSelectedFormat(),
                trackSelection.getSelectionReason(), trackSelection.getSelectionData(), segmentNum, maxSegmentCount,
                seekTimeUs);
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
        if (chunk instanceof InitializationChunk) {
            InitializationChunk initializationChunk = (InitializationChunk) chunk;
            int trackIndex = trackSelection.indexOf(initializationChunk.trackFormat);
            if (trackIndex < 0) {
                return;
            }
            RepresentationHolder representationHolder = representationHolders[trackIndex].copyWithInitializationLoaded();
            // When the index was not loaded, this stub never reads what the extractor parsed. It
            // replaces the index with one segment covering the whole base URL from byte 0 with
            // unset length. ExoPlayer instead builds the index from the chunk index that the
            // extractor exposes as its seek map.
            if (representationHolder.segmentIndex == null) {
                // The index was not found in the loaded data: the whole resource is one segment.
                representationHolder = representationHolder.copyWithNewSegmentIndex(new SingleSegmentIndex(
                        new RangedUri(representationHolder.representation.baseUrl, 0, C.LENGTH_UNSET)));
            }
            representationHolders[trackIndex] = representationHolder;
        }
    }

    private ArrayList<Representation> getRepresentations() {
        List<AdaptationSet> manifestAdaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
        ArrayList<Representation> representations = new ArrayList<>();
        for (int adaptationSetIndex : adaptationSetIndices) {
            representations.addAll(manifestAdaptationSets.get(adaptationSetIndex).representations);
        }
        return representations;
    }

    private long getNowUnixTimeUs() {
        if (elapsedRealtimeOffsetMs != 0) {
            return (SystemClock.elapsedRealtime() + elapsedRealtimeOffsetMs) * 1000;
        } else {
            return System.currentTimeMillis() * 1000;
        }
    }

    private static long getSegmentNum(RepresentationHolder representationHolder, @Nullable MediaChunk previousChunk,
            long loadPositionUs, long firstAvailableSegmentNum, long lastAvailableSegmentNum) {
        if (previousChunk != null) {
            return previousChunk.getNextChunkIndex();
        }
        long segmentNum = representationHolder.getSegmentNum(loadPositionUs);
        return Math.max(firstAvailableSegmentNum, Math.min(segmentNum, lastAvailableSegmentNum));
    }

    protected Chunk newInitializationChunk(RepresentationHolder representationHolder, DataSource dataSource,
            Format trackFormat, int trackSelectionReason, @Nullable Object trackSelectionData,
            @Nullable RangedUri initializationUri, @Nullable RangedUri indexUri) {
        RangedUri requestUri;
        String baseUrl = representationHolder.representation.baseUrl;
        if (initializationUri != null) {
            // Load the index with the initialization data when they are adjacent.
            requestUri = initializationUri.attemptMerge(indexUri, baseUrl);
            if (requestUri == null) {
                requestUri = initializationUri;
            }
        } else {
            requestUri = indexUri;
        }
        DataSpec dataSpec = buildDataSpec(representationHolder.representation, requestUri);
        return new InitializationChunk(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData,
                representationHolder.extractorWrapper);
    }

    protected Chunk newMediaChunk(RepresentationHolder representationHolder, DataSource dataSource,
            Format trackFormat, int trackSelectionReason, @Nullable Object trackSelectionData, long firstSegmentNum,
            int maxSegmentCount, long seekTimeUs) {
        Representation representation = representationHolder.representation;
        long startTimeUs = representationHolder.getSegmentStartTimeUs(firstSegmentNum);
        RangedUri segmentUri = representationHolder.getSegmentUrl(firstSegmentNum);
        String baseUrl = representation.baseUrl;
        if (representationHolder.extractorWrapper == null) {
            long endTimeUs = representationHolder.getSegmentEndTimeUs(firstSegmentNum);
            DataSpec dataSpec = buildDataSpec(representation, segmentUri);
            return new SingleSampleMediaChunk(dataSource, dataSpec, trackFormat, trackSelectionReason,
                    trackSelectionData, startTimeUs, endTimeUs, firstSegmentNum);
        }
        int segmentCount = 1;
        for (int i = 1; i < maxSegmentCount; i++) {
            RangedUri nextSegmentUri = representationHolder.getSegmentUrl(firstSegmentNum + i);
            RangedUri mergedSegmentUri = segmentUri.attemptMerge(nextSegmentUri, baseUrl);
            if (mergedSegmentUri == null) {
                // The segments cannot be loaded in one request.
                break;
            }
            segmentUri = mergedSegmentUri;
            segmentCount++;
        }
        long endTimeUs = representationHolder.getSegmentEndTimeUs(firstSegmentNum + segmentCount - 1);
        long periodDurationUs = representationHolder.periodDurationUs;
        long clippedEndTimeUs = periodDurationUs != C.TIME_UNSET && periodDurationUs <= endTimeUs
                ? periodDurationUs : C.TIME_UNSET;
        DataSpec dataSpec = buildDataSpec(representation, segmentUri);
        return new ContainerMediaChunk(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData,
                startTimeUs, endTimeUs, seekTimeUs, clippedEndTimeUs, firstSegmentNum,
                representationHolder.extractorWrapper);
    }

    /** A request for the range, resolved against the representation's base URL. */
    private static DataSpec buildDataSpec(Representation representation, RangedUri rangedUri) {
        return new DataSpec(rangedUri.resolveUri(representation.baseUrl), rangedUri.start, rangedUri.length,
                representation.getCacheKey());
    }

    /** Iterates over the segments of one representation. */
    protected static final class RepresentationSegmentIterator extends BaseMediaChunkIterator {

        private final RepresentationHolder representationHolder;

        public RepresentationSegmentIterator(RepresentationHolder representation, long firstAvailableSegmentNum,
                long lastAvailableSegmentNum) {
            super(firstAvailableSegmentNum, lastAvailableSegmentNum);
            this.representationHolder = representation;
        }

        @Override
        public long getChunkStartTimeUs() {
            checkInBounds();
            return representationHolder.getSegmentStartTimeUs(getCurrentIndex());
        }

        @Override
        public long getChunkEndTimeUs() {
            checkInBounds();
            return representationHolder.getSegmentEndTimeUs(getCurrentIndex());
        }
    }

    /** A representation with its extractor and segment index. */
    protected static final class RepresentationHolder {

        @Nullable
        final ChunkExtractorWrapper extractorWrapper;
        public final Representation representation;
        @Nullable
        public final DashSegmentIndex segmentIndex;
        /** Whether the initialization data has been loaded once. */
        final boolean initializationLoaded;
        private final long periodDurationUs;
        private final long segmentNumShift;

        RepresentationHolder(long periodDurationUs, int trackType, Representation representation) {
            this(periodDurationUs, representation, createExtractorWrapper(trackType, representation),
                    0, representation.getIndex(), false);
        }

        private RepresentationHolder(long periodDurationUs, Representation representation,
                @Nullable ChunkExtractorWrapper extractorWrapper, long segmentNumShift,
                @Nullable DashSegmentIndex segmentIndex, boolean initializationLoaded) {
            this.initializationLoaded = initializationLoaded;
            this.periodDurationUs = periodDurationUs;
            this.representation = representation;
            this.segmentNumShift = segmentNumShift;
            this.extractorWrapper = extractorWrapper;
            this.segmentIndex = segmentIndex;
        }

        RepresentationHolder copyWithNewRepresentation(long newPeriodDurationUs, Representation newRepresentation)
                throws BehindLiveWindowException {
            DashSegmentIndex oldIndex = representation.getIndex();
            DashSegmentIndex newIndex = newRepresentation.getIndex();

            if (oldIndex == null || newIndex == null) {
                return new RepresentationHolder(newPeriodDurationUs, newRepresentation, extractorWrapper,
                        segmentNumShift, oldIndex == null ? segmentIndex : newIndex, initializationLoaded);
            }
            if (!oldIndex.isExplicit()) {
                // Segment numbers of an implicit index do not change.
                return new RepresentationHolder(newPeriodDurationUs, newRepresentation, extractorWrapper,
                        segmentNumShift, newIndex, initializationLoaded);
            }
            int oldIndexSegmentCount = oldIndex.getSegmentCount(newPeriodDurationUs);
            if (oldIndexSegmentCount == 0) {
                return new RepresentationHolder(newPeriodDurationUs, newRepresentation, extractorWrapper,
                        segmentNumShift, newIndex, initializationLoaded);
            }
            long oldIndexLastSegmentNum = oldIndex.getFirstSegmentNum() + oldIndexSegmentCount - 1;
            long oldIndexEndTimeUs = oldIndex.getTimeUs(oldIndexLastSegmentNum)
                    + oldIndex.getDurationUs(oldIndexLastSegmentNum, newPeriodDurationUs);
            long newIndexFirstSegmentNum = newIndex.getFirstSegmentNum();
            long newIndexStartTimeUs = newIndex.getTimeUs(newIndexFirstSegmentNum);
            long newSegmentNumShift = segmentNumShift;
            if (oldIndexEndTimeUs == newIndexStartTimeUs) {
                // The new index continues where the old one ended.
                newSegmentNumShift += oldIndexLastSegmentNum + 1 - newIndexFirstSegmentNum;
            } else if (oldIndexEndTimeUs < newIndexStartTimeUs) {
                // There is a gap between the old index and the new one.
                throw new BehindLiveWindowException();
            } else {
                // The new index overlaps the old one.
                newSegmentNumShift += oldIndex.getSegmentNum(newIndexStartTimeUs, newPeriodDurationUs)
                        - newIndexFirstSegmentNum;
            }
            return new RepresentationHolder(newPeriodDurationUs, newRepresentation, extractorWrapper,
                    newSegmentNumShift, newIndex, initializationLoaded);
        }

        RepresentationHolder copyWithNewSegmentIndex(DashSegmentIndex segmentIndex) {
            return new RepresentationHolder(periodDurationUs, representation, extractorWrapper, segmentNumShift,
                    segmentIndex, initializationLoaded);
        }

        RepresentationHolder copyWithInitializationLoaded() {
            return new RepresentationHolder(periodDurationUs, representation, extractorWrapper, segmentNumShift,
                    segmentIndex, true);
        }

        public long getFirstSegmentNum() {
            return segmentIndex.getFirstSegmentNum() + segmentNumShift;
        }

        public int getSegmentCount() {
            return segmentIndex.getSegmentCount(periodDurationUs);
        }

        public long getSegmentStartTimeUs(long segmentNum) {
            return segmentIndex.getTimeUs(segmentNum - segmentNumShift);
        }

        public long getSegmentEndTimeUs(long segmentNum) {
            return getSegmentStartTimeUs(segmentNum)
                    + segmentIndex.getDurationUs(segmentNum - segmentNumShift, periodDurationUs);
        }

        public long getSegmentNum(long positionUs) {
            return segmentIndex.getSegmentNum(positionUs, periodDurationUs) + segmentNumShift;
        }

        public RangedUri getSegmentUrl(long segmentNum) {
            return segmentIndex.getSegmentUrl(segmentNum - segmentNumShift);
        }

        /** First segment that can be loaded now (live streams drop old segments). */
        public long getFirstAvailableSegmentNum(DashManifest manifest, int periodIndex, long nowUnixTimeUs) {
            if (getSegmentCount() == DashSegmentIndex.INDEX_UNBOUNDED
                    && manifest.timeShiftBufferDepthMs != C.TIME_UNSET) {
                long liveEdgeTimeUs = getLiveEdgeTimeUs(manifest, periodIndex, nowUnixTimeUs);
                long bufferDepthUs = C.msToUs(manifest.timeShiftBufferDepthMs);
                return Math.max(getFirstSegmentNum(), getSegmentNum(liveEdgeTimeUs - bufferDepthUs));
            }
            return getFirstSegmentNum();
        }

        /** Last segment that can be loaded now (live streams add segments over time). */
        public long getLastAvailableSegmentNum(DashManifest manifest, int periodIndex, long nowUnixTimeUs) {
            int availableSegmentCount = getSegmentCount();
            if (availableSegmentCount == DashSegmentIndex.INDEX_UNBOUNDED) {
                // The last available segment is the one before the live edge.
                return getSegmentNum(getLiveEdgeTimeUs(manifest, periodIndex, nowUnixTimeUs)) - 1;
            }
            return getFirstSegmentNum() + availableSegmentCount - 1;
        }

        /** Time of the live edge, from the start of the period. */
        private static long getLiveEdgeTimeUs(DashManifest manifest, int periodIndex, long nowUnixTimeUs) {
            return nowUnixTimeUs
                    - C.msToUs(manifest.availabilityStartTimeMs + manifest.getPeriod(periodIndex).startMs);
        }

        private static boolean mimeTypeIsRawText(String mimeType) {
            return MimeTypes.isText(mimeType) || MimeTypes.APPLICATION_TTML.equals(mimeType);
        }

        @Nullable
        private static ChunkExtractorWrapper createExtractorWrapper(int trackType, Representation representation) {
            String containerMimeType = representation.format.containerMimeType;
            // In this stub a raw CEA-608 container (APPLICATION_RAWCC) gets no extractor, so its
            // segments load as single-sample chunks. ExoPlayer wraps a RawCcExtractor for that
            // MIME type. A null container MIME type also yields no extractor here.
            if (containerMimeType == null || mimeTypeIsRawText(containerMimeType)
                    || MimeTypes.APPLICATION_RAWCC.equals(containerMimeType)) {
                return null;
            }
            Extractor extractor;
            if (MimeTypes.VIDEO_WEBM.equals(containerMimeType) || MimeTypes.AUDIO_WEBM.equals(containerMimeType)) {
                // ExoPlayer creates this extractor with
                // MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES. This stub uses the default flags.
                extractor = new MatroskaExtractor();
            } else {
                // In this stub the fragmented MP4 extractor gets no flags, no closed-caption
                // formats and no event-message output. ExoPlayer sets the event-message flag when
                // asked, and passes the caption formats and the player's event-message track
                // output.
                extractor = new FragmentedMp4Extractor();
            }
            return new ChunkExtractorWrapper(extractor, trackType, representation.format);
        }
    }
}
