// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The loading side of a chunk-based media period (DASH, SmoothStreaming, HLS). Each selected track
 * gets a chunk source, which is asked for the track's next chunk (and so lets the track's selection
 * choose its quality) whenever the player wants more media; one loader thread per period reads the
 * chunks through the sources' data sources, so their transfer listeners see the bytes. Media data
 * is counted, not decoded; an initialization chunk is read the same way and handed back to its
 * source; other chunks (e.g. playlists) load themselves. Loads are reported to the period's event
 * dispatcher, and so is the format of the chunk playback is in. All methods run on the player's
 * thread.
 */
public final class ChunkPeriodLoader implements Loader.Callback<ChunkPeriodLoader.ChunkLoadable> {

    /** Creates the chunk sources of a period's track groups. */
    public interface ChunkSourceFactory {

        /** The chunk source of a selection of the group, or null if the group loads nothing itself. */
        @Nullable
        ChunkSource createChunkSource(int groupIndex, TrackSelection selection);

        /** The C.TRACK_TYPE_* the loads of the group are reported with. */
        int getTrackType(int groupIndex);
    }

    /** How long a track whose next chunk is not available yet (live) waits before asking again. */
    private static final long UNAVAILABLE_RETRY_MS = 500;

    private final MediaPeriod period;
    private final ChunkSourceFactory chunkSourceFactory;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private final RetryCounter retryCounter;
    private final String threadName;
    private final ChunkHolder nextChunk = new ChunkHolder();
    private final ArrayList<TrackLoad> tracks = new ArrayList<>();

    @Nullable private Loader loader;
    @Nullable private MediaPeriod.Callback callback;
    @Nullable private ChunkLoadable loading;
    @Nullable private IOException fatalError;
    private boolean tracksSelected;
    private long pendingPositionUs;
    private boolean released;

    /**
     * @param period the period whose media is loaded
     * @param chunkSourceFactory creates the chunk sources of selected groups
     * @param eventDispatcher told of loads and format changes
     * @param retryCounter retry policy of each chunk load (copied per load)
     * @param threadName name of the loader thread
     */
    public ChunkPeriodLoader(MediaPeriod period, ChunkSourceFactory chunkSourceFactory,
            MediaSourceEventListener.EventDispatcher eventDispatcher, RetryCounter retryCounter, String threadName) {
        this.period = period;
        this.chunkSourceFactory = chunkSourceFactory;
        this.eventDispatcher = eventDispatcher;
        this.retryCounter = retryCounter;
        this.threadName = threadName;
    }

    /** Keeps the period's callback (told when more can be loaded) and the start position. */
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        this.callback = callback;
        this.pendingPositionUs = positionUs;
    }

    /** The chunk sources of the selected tracks. */
    public List<ChunkSource> getChunkSources() {
        List<ChunkSource> sources = new ArrayList<>();
        for (TrackLoad track : tracks) {
            sources.add(track.source);
        }
        return sources;
    }

    /**
     * Loads the tracks of these selections from now on. A track whose selection is still there keeps
     * its buffer; a new one starts at the position; one no longer selected is dropped.
     */
    public void selectTracks(@Nullable TrackSelection[] selections, long positionUs) {
        if (released) {
            return;
        }
        tracksSelected = true;
        ArrayList<TrackLoad> selected = new ArrayList<>();
        if (selections != null) {
            for (TrackSelection selection : selections) {
                if (selection == null) {
                    continue;
                }
                TrackLoad existing = findTrack(selection);
                if (existing != null) {
                    selected.add(existing);
                    continue;
                }
                int groupIndex = indexOfGroup(selection.getTrackGroup());
                if (groupIndex == C.INDEX_UNSET) {
                    continue;
                }
                ChunkSource source = chunkSourceFactory.createChunkSource(groupIndex, selection);
                if (source != null) {
                    selected.add(new TrackLoad(selection, source, chunkSourceFactory.getTrackType(groupIndex),
                            positionUs));
                }
            }
        }
        if (loading != null && !selected.contains(loading.track) && loader != null) {
            loader.cancelLoading();
        }
        tracks.clear();
        tracks.addAll(selected);
    }

    /**
     * Starts loading the next chunk of the track that is loaded least far, when nothing is loading.
     * Returns whether a load was started.
     */
    public boolean continueLoading(long positionUs) {
        // Only one chunk of the whole period is loading at a time, because `loading` stays set
        // until a callback clears it, so tracks take turns, least buffered first. In ExoPlayer
        // each ChunkSampleStream owns its own Loader, so the tracks of a DASH period load side by
        // side.
        if (released || loading != null || fatalError != null) {
            return false;
        }
        long nowMs = SystemClock.elapsedRealtime();
        ArrayList<TrackLoad> order = new ArrayList<>(tracks);
        Collections.sort(order, (a, b) -> Long.compare(a.nextLoadPositionUs(), b.nextLoadPositionUs()));
        for (TrackLoad track : order) {
            if (track.endOfStream || nowMs < track.retryAtMs) {
                continue;
            }
            nextChunk.clear();
            track.source.getNextChunk(positionUs, track.nextLoadPositionUs(), track.queue, nextChunk);
            Chunk chunk = nextChunk.chunk;
            if (nextChunk.endOfStream) {
                track.endOfStream = true;
            } else if (chunk == null) {
                // A track whose source gives no chunk yet is skipped for 500 ms. ExoPlayer's
                // ChunkSampleStream sets no such delay and asks its chunk source again on the next
                // continueLoading call.
                track.retryAtMs = nowMs + UNAVAILABLE_RETRY_MS;
            } else {
                startLoading(track, chunk);
                return true;
            }
        }
        return false;
    }

    public boolean isLoading() {
        return loading != null;
    }

    /**
     * Takes note of the playback position: reports the format of the chunk playback has reached
     * when it differs from the one before, lets go of played chunks, and lets each adaptive
     * selection say whether chunks loaded ahead should be dropped and loaded again.
     */
    public void reevaluateBuffer(long positionUs) {
        if (released) {
            return;
        }
        for (TrackLoad track : tracks) {
            int loadedCount = track.queue.size();
            if (loading != null && loading.track == track && loadedCount > 0) {
                loadedCount--;
            }
            MediaChunk playing = null;
            for (int i = 0; i < loadedCount; i++) {
                MediaChunk chunk = track.queue.get(i);
                if (chunk.startTimeUs > positionUs) {
                    break;
                }
                playing = chunk;
            }
            // Here the downstream format event follows the playback position passed in. ExoPlayer
            // sends it when a renderer reads a sample of the chunk with the new format.
            if (playing != null && playing.trackFormat != track.downstreamFormat) {
                track.downstreamFormat = playing.trackFormat;
                eventDispatcher.downstreamFormatChanged(track.trackType, playing.trackFormat,
                        playing.trackSelectionReason, playing.startTimeUs);
            }
            // The last chunk stays: the next one follows on from it.
            while (track.queue.size() > 1 && track.queue.get(0).endTimeUs <= positionUs) {
                track.queue.remove(0);
            }
            if (loading == null && track.selection.length() > 1 && !track.queue.isEmpty()) {
                discardUpstream(track, track.selection.evaluateQueueSize(positionUs, track.queue), positionUs);
            }
        }
    }

    /**
     * How far all tracks are loaded: the smallest end of the loaded media of a track that has more
     * to load, or C.TIME_END_OF_SOURCE when every track is loaded to its end.
     */
    public long getBufferedPositionUs() {
        if (!tracksSelected) {
            return pendingPositionUs;
        }
        long bufferedPositionUs = Long.MAX_VALUE;
        for (TrackLoad track : tracks) {
            if (!track.endOfStream) {
                bufferedPositionUs = Math.min(bufferedPositionUs, track.bufferedPositionUs());
            }
        }
        return bufferedPositionUs == Long.MAX_VALUE ? C.TIME_END_OF_SOURCE : bufferedPositionUs;
    }

    /** Cancels the running load and starts every track again from the position. */
    public long seekToUs(long positionUs) {
        // Every track drops its whole queue, even when the position is already buffered.
        // ExoPlayer's ChunkSampleStream first tries to seek inside its sample queue and keeps the
        // loaded chunks when it can.
        pendingPositionUs = positionUs;
        if (loading != null && loader != null) {
            loader.cancelLoading();
        }
        loading = null;
        fatalError = null;
        for (TrackLoad track : tracks) {
            track.reset(positionUs);
        }
        return positionUs;
    }

    /** Throws the error that stopped loading, or one of a chunk source. */
    public void maybeThrowError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
        for (TrackLoad track : tracks) {
            track.source.maybeThrowError();
        }
    }

    /** Cancels the running load and stops the loader thread. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        ChunkLoadable current = loading;
        loading = null;
        if (loader != null) {
            loader.release();
        }
        if (current != null) {
            long nowMs = SystemClock.elapsedRealtime();
            dispatchLoadCanceled(current, nowMs, nowMs - current.startTimeMs);
        }
        tracks.clear();
    }

    // Loader.Callback, on the player's thread.

    @Override
    public void onLoadCompleted(ChunkLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
            RetryCounter retryCounter) {
        if (loading == loadable) {
            loading = null;
        }
        Chunk chunk = loadable.chunk;
        TrackLoad track = loadable.track;
        track.source.onChunkLoadCompleted(chunk);
        if (chunk instanceof MediaChunk) {
            track.loadedPositionUs = chunk.endTimeUs;
        }
        eventDispatcher.loadCompleted(chunk.dataSpec, loadable.uri(), chunk.type, track.trackType, chunk.trackFormat,
                chunk.trackSelectionReason, chunk.startTimeUs, chunk.endTimeUs, elapsedRealtimeMs, loadDurationMs,
                loadable.bytesLoaded, retryCounter.getCurrentAttempt(), retryCounter.maxAttempts);
        if (callback != null && !released) {
            callback.onContinueLoadingRequested(period);
        }
    }

    @Override
    public void onLoadCanceled(ChunkLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released,
            RetryCounter retryCounter) {
        if (loading == loadable) {
            loading = null;
        }
        removeFromQueue(loadable);
        dispatchLoadCanceled(loadable, elapsedRealtimeMs, loadDurationMs);
    }

    @Override
    public Loader.LoadErrorAction onLoadError(ChunkLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
            IOException error, RetryCounter retryCounter) {
        Chunk chunk = loadable.chunk;
        eventDispatcher.loadError(chunk.dataSpec, loadable.uri(), chunk.type, loadable.track.trackType,
                chunk.trackFormat, chunk.trackSelectionReason, chunk.startTimeUs, chunk.endTimeUs, elapsedRealtimeMs,
                loadDurationMs, loadable.bytesLoaded, retryCounter.getCurrentAttempt(), retryCounter.maxAttempts, error,
                false);
        if (retryCounter.hasMoreAttempts()) {
            return Loader.RETRY;
        }
        if (loading == loadable) {
            loading = null;
        }
        removeFromQueue(loadable);
        // Once retries run out, this error stops loading on every track until seekToUs clears it,
        // and maybeThrowError hands it to the player. ExoPlayer's ChunkSampleStream first offers
        // the error to its chunk source, which may exclude the failing track and carry on.
        fatalError = error;
        return Loader.DONT_RETRY;
    }

    // Internal.

    private void startLoading(TrackLoad track, Chunk chunk) {
        if (chunk instanceof MediaChunk) {
            track.queue.add((MediaChunk) chunk);
        }
        if (loader == null) {
            loader = new Loader(threadName);
        }
        RetryCounter counter = retryCounter.copy();
        ChunkLoadable loadable = new ChunkLoadable(track, chunk);
        loading = loadable;
        loadable.startTimeMs = SystemClock.elapsedRealtime();
        eventDispatcher.loadStarted(chunk.dataSpec, chunk.type, track.trackType, chunk.trackFormat,
                chunk.trackSelectionReason, chunk.startTimeUs, chunk.endTimeUs, loadable.startTimeMs,
                counter.getCurrentAttempt(), counter.maxAttempts);
        loader.startLoading(loadable, this, counter);
    }

    /** Drops the chunks from the preferred queue size on that playback has not reached yet. */
    private void discardUpstream(TrackLoad track, int preferredQueueSize, long positionUs) {
        int size = track.queue.size();
        int from = C.INDEX_UNSET;
        for (int i = Math.max(preferredQueueSize, 0); i < size; i++) {
            if (track.queue.get(i).startTimeUs > positionUs) {
                from = i;
                break;
            }
        }
        if (from == C.INDEX_UNSET) {
            return;
        }
        long startUs = track.queue.get(from).startTimeUs;
        long endUs = track.queue.get(size - 1).endTimeUs;
        while (track.queue.size() > from) {
            track.queue.remove(track.queue.size() - 1);
        }
        if (track.queue.isEmpty()) {
            track.startPositionUs = startUs;
            track.loadedPositionUs = C.TIME_UNSET;
        } else {
            track.loadedPositionUs = track.queue.get(track.queue.size() - 1).endTimeUs;
        }
        track.endOfStream = false;
        eventDispatcher.upstreamDiscarded(track.trackType, startUs, endUs);
    }

    private void removeFromQueue(ChunkLoadable loadable) {
        for (int i = loadable.track.queue.size() - 1; i >= 0; i--) {
            if (loadable.track.queue.get(i) == loadable.chunk) {
                loadable.track.queue.remove(i);
            }
        }
    }

    private void dispatchLoadCanceled(ChunkLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
        Chunk chunk = loadable.chunk;
        eventDispatcher.loadCanceled(chunk.dataSpec, loadable.uri(), chunk.type, loadable.track.trackType,
                chunk.trackFormat, chunk.trackSelectionReason, chunk.startTimeUs, chunk.endTimeUs, elapsedRealtimeMs,
                loadDurationMs, loadable.bytesLoaded, 1, retryCounter.maxAttempts);
    }

    @Nullable
    private TrackLoad findTrack(TrackSelection selection) {
        for (TrackLoad track : tracks) {
            if (track.selection == selection) {
                return track;
            }
        }
        return null;
    }

    private int indexOfGroup(TrackGroup group) {
        TrackGroupArray trackGroups = period.getTrackGroups();
        for (int i = 0; i < trackGroups.length; i++) {
            if (trackGroups.get(i) == group) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    /** One selected track: its chunk source and the media chunks loaded or loading, in order. */
    private static final class TrackLoad {
        final TrackSelection selection;
        final ChunkSource source;
        final int trackType;
        final ArrayList<MediaChunk> queue = new ArrayList<>();
        /** Where loading starts when the queue is empty. */
        long startPositionUs;
        /** End of the last media chunk loaded in full, or C.TIME_UNSET. */
        long loadedPositionUs = C.TIME_UNSET;
        boolean endOfStream;
        long retryAtMs;
        @Nullable Format downstreamFormat;

        TrackLoad(TrackSelection selection, ChunkSource source, int trackType, long positionUs) {
            this.selection = selection;
            this.source = source;
            this.trackType = trackType;
            this.startPositionUs = positionUs;
        }

        long nextLoadPositionUs() {
            return queue.isEmpty() ? startPositionUs : queue.get(queue.size() - 1).endTimeUs;
        }

        long bufferedPositionUs() {
            return loadedPositionUs == C.TIME_UNSET ? startPositionUs : loadedPositionUs;
        }

        void reset(long positionUs) {
            queue.clear();
            startPositionUs = positionUs;
            loadedPositionUs = C.TIME_UNSET;
            endOfStream = false;
            retryAtMs = 0;
        }
    }

    /**
     * The load of one chunk on the loader thread. Media and initialization data are read to the end
     * through the chunk's data source and counted; any other chunk loads itself.
     */
    static final class ChunkLoadable implements Loader.Loadable {
        final TrackLoad track;
        final Chunk chunk;
        long startTimeMs;
        volatile long bytesLoaded;
        @Nullable private volatile Uri uri;
        private volatile boolean canceled;

        ChunkLoadable(TrackLoad track, Chunk chunk) {
            this.track = track;
            this.chunk = chunk;
        }

        /** The URI read, after redirects, or the requested one. */
        Uri uri() {
            Uri actual = uri;
            return actual != null ? actual : chunk.dataSpec.uri;
        }

        @Override
        public void cancelLoad() {
            canceled = true;
            chunk.cancelLoad();
        }

        @Override
        public void load() throws IOException, InterruptedException {
            bytesLoaded = 0;
            if (!(chunk instanceof MediaChunk) && !(chunk instanceof InitializationChunk)) {
                chunk.load();
                bytesLoaded = chunk.bytesLoaded();
                return;
            }
            DataSource dataSource = chunk.dataSource;
            try {
                dataSource.open(chunk.dataSpec);
                uri = dataSource.getUri();
                byte[] buffer = new byte[16 * 1024];
                while (!canceled) {
                    int read = dataSource.read(buffer, 0, buffer.length);
                    if (read == C.RESULT_END_OF_INPUT) {
                        break;
                    }
                    bytesLoaded += read;
                }
            } finally {
                Util.closeQuietly(dataSource);
            }
        }
    }
}
