// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A source of one progressive media file (e.g. MP4, WebM). Its period reads the start of the file
 * through the extractors until the tracks and the seek map are known, reporting that load to the
 * listeners; the timeline gets the duration and seekability the extractor finds.
 */
public final class ExtractorMediaSource extends BaseMediaSource {

    /** Builds extractor media sources. */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        private RetryCounter retryCounter = RetryCounter.DEFAULT_VOD;
        private long windowStartPositionOverrideMs = C.TIME_UNSET;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            this.extractorsFactory = extractorsFactory;
            return this;
        }

        /** Retry policy of the loads. */
        public Factory setRetryCounter(RetryCounter retryCounter) {
            this.retryCounter = retryCounter;
            return this;
        }

        /**
         * Sets where playback starts, in milliseconds from the start; a negative value counts back
         * from the end.
         */
        public Factory setWindowStartPositionOverride(long windowStartPositionMs) {
            this.windowStartPositionOverrideMs = windowStartPositionMs;
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, this);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private final RetryCounter retryCounter;
    private final long windowStartPositionOverrideMs;

    private long timelineDurationUs = C.TIME_UNSET;
    private boolean timelineIsSeekable;

    private ExtractorMediaSource(Uri uri, Factory factory) {
        this.uri = uri;
        this.dataSourceFactory = factory.dataSourceFactory;
        this.extractorsFactory = factory.extractorsFactory;
        this.retryCounter = factory.retryCounter;
        this.windowStartPositionOverrideMs = factory.windowStartPositionOverrideMs;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        notifySourceInfoRefreshed(timelineDurationUs, timelineIsSeekable);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new ExtractorMediaPeriod(this, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((ExtractorMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
        // Nothing to release.
    }

    /** Called by the period when the extractor has found the duration. */
    void onSourceInfoRefreshed(long durationUs, boolean isSeekable) {
        if (durationUs == C.TIME_UNSET) {
            durationUs = timelineDurationUs;
        }
        if (timelineDurationUs == durationUs && timelineIsSeekable == isSeekable) {
            return;
        }
        notifySourceInfoRefreshed(durationUs, isSeekable);
    }

    private void notifySourceInfoRefreshed(long durationUs, boolean isSeekable) {
        timelineDurationUs = durationUs;
        timelineIsSeekable = isSeekable;
        long defaultPositionUs = 0;
        if (windowStartPositionOverrideMs != C.TIME_UNSET && durationUs != C.TIME_UNSET) {
            defaultPositionUs = resolveStartPositionOverrideUs(windowStartPositionOverrideMs, durationUs);
        } else if (windowStartPositionOverrideMs != C.TIME_UNSET && windowStartPositionOverrideMs > 0) {
            // Without a duration only a position from the start can be resolved.
            defaultPositionUs = C.msToUs(windowStartPositionOverrideMs);
        }
        refreshSourceInfo(new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, durationUs, durationUs, 0,
                defaultPositionUs, isSeekable, false, null, null));
    }

    /** The period: its preparation reads the file until the extractor has named the tracks. */
    private static final class ExtractorMediaPeriod implements MediaPeriod, ExtractorOutput {

        private final ExtractorMediaSource source;
        private final MediaSourceEventListener.EventDispatcher eventDispatcher;
        private final List<RecordingTrackOutput> trackOutputs = new ArrayList<>();

        private volatile boolean tracksEnded;
        /** Bytes read by the running preparation load. */
        private volatile long bytesLoaded;
        @Nullable
        private volatile SeekMap seekMap;
        @Nullable
        private volatile Thread loadThread;
        @Nullable
        private IOException prepareError;
        private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
        private boolean released;

        ExtractorMediaPeriod(ExtractorMediaSource source, MediaSourceEventListener.EventDispatcher eventDispatcher) {
            this.source = source;
            this.eventDispatcher = eventDispatcher;
            eventDispatcher.mediaPeriodCreated();
        }

        @Override
        public void prepare(final Callback callback, long positionUs) {
            final Handler handler = createHandler();
            Thread thread = new Thread(() -> {
                IOException error = null;
                int attempts = 0;
                int maxAttempts = source.retryCounter.maxAttempts;
                DataSpec loadSpec = new DataSpec(source.uri, 0, C.LENGTH_UNSET, null);
                while (true) {
                    attempts++;
                    long loadStartMs = android.os.SystemClock.elapsedRealtime();
                    eventDispatcher.loadStarted(loadSpec, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, null,
                            C.SELECTION_REASON_UNKNOWN, 0, C.TIME_UNSET, loadStartMs, attempts, maxAttempts);
                    bytesLoaded = 0;
                    try {
                        extractTracks();
                        error = null;
                    } catch (IOException e) {
                        error = e;
                    } catch (InterruptedException e) {
                        return;
                    }
                    long nowMs = android.os.SystemClock.elapsedRealtime();
                    SeekMap map = seekMap;
                    long durationUs = map == null ? C.TIME_UNSET : map.getDurationUs();
                    if (error == null) {
                        eventDispatcher.loadCompleted(loadSpec, source.uri, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN,
                                null, C.SELECTION_REASON_UNKNOWN, 0, durationUs, nowMs, nowMs - loadStartMs,
                                bytesLoaded, attempts, maxAttempts);
                        break;
                    }
                    eventDispatcher.loadError(loadSpec, source.uri, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, null,
                            C.SELECTION_REASON_UNKNOWN, 0, durationUs, nowMs, nowMs - loadStartMs, bytesLoaded,
                            attempts, maxAttempts, error, false);
                    if (released || attempts >= maxAttempts) {
                        break;
                    }
                }
                final IOException failure = error;
                handler.post(() -> onExtractionFinished(callback, failure));
            }, "ExtractorMediaSource:Loader");
            loadThread = thread;
            thread.start();
        }

        private void onExtractionFinished(Callback callback, @Nullable IOException error) {
            loadThread = null;
            if (released) {
                return;
            }
            if (error != null) {
                prepareError = error;
                return;
            }
            List<TrackGroup> groups = new ArrayList<>();
            for (RecordingTrackOutput output : trackOutputs) {
                if (output.format != null) {
                    groups.add(new TrackGroup(output.format));
                }
            }
            trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            SeekMap map = seekMap;
            if (map != null) {
                source.onSourceInfoRefreshed(map.getDurationUs(), map.isSeekable());
            }
            callback.onPrepared(this);
        }

        /** Reads from the start of the file until the tracks and the seek map are known. */
        private void extractTracks() throws IOException, InterruptedException {
            trackOutputs.clear();
            tracksEnded = false;
            seekMap = null;
            Extractor extractor = null;
            long position = 0;
            PositionHolder positionHolder = new PositionHolder();
            boolean endOfInput = false;
            // Reading stops once the tracks and the seek map are known, so no samples are ever
            // loaded. In ExoPlayer the progressive period goes on loading the file's samples into
            // its sample queues for playback.
            while (!isExtracted() && !endOfInput && !released) {
                DataSource dataSource = source.dataSourceFactory.createDataSource();
                ExtractorInput input = null;
                try {
                    long length = dataSource.open(new DataSpec(source.uri, position, C.LENGTH_UNSET, null));
                    if (length != C.LENGTH_UNSET) {
                        length += position;
                    }
                    input = new DefaultExtractorInput(dataSource, position, length);
                    if (extractor == null) {
                        extractor = selectExtractor(input);
                        extractor.init(this);
                    }
                    int result = Extractor.RESULT_CONTINUE;
                    while (result == Extractor.RESULT_CONTINUE && !isExtracted() && !released) {
                        result = extractor.read(input, positionHolder);
                    }
                    if (result == Extractor.RESULT_SEEK) {
                        bytesLoaded += input.getPosition() - position;
                        input = null;
                        position = positionHolder.position;
                    } else if (result == Extractor.RESULT_END_OF_INPUT) {
                        // The file ended before the extractor named all it could: use what it found.
                        endOfInput = true;
                    }
                } finally {
                    if (input != null) {
                        bytesLoaded += input.getPosition() - position;
                    }
                    Util.closeQuietly(dataSource);
                }
            }
        }

        private boolean isExtracted() {
            return tracksEnded && seekMap != null;
        }

        private Extractor selectExtractor(ExtractorInput input) throws IOException, InterruptedException {
            for (Extractor extractor : source.extractorsFactory.createExtractors()) {
                try {
                    if (extractor.sniff(input)) {
                        return extractor;
                    }
                } catch (EOFException e) {
                    // Too short for this format.
                } finally {
                    input.resetPeekPosition();
                }
            }
            throw new UnrecognizedInputFormatException(source.uri);
        }

        @Override
        public TrackOutput track(int id, int type) {
            RecordingTrackOutput output = new RecordingTrackOutput();
            trackOutputs.add(output);
            return output;
        }

        @Override
        public void endTracks() {
            tracksEnded = true;
        }

        @Override
        public void seekMap(SeekMap seekMap) {
            this.seekMap = seekMap;
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            if (prepareError != null) {
                throw prepareError;
            }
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
            SeekMap map = seekMap;
            return map != null && !map.isSeekable() ? 0 : positionUs;
        }

        void release() {
            if (released) {
                return;
            }
            released = true;
            Thread thread = loadThread;
            if (thread != null) {
                thread.interrupt();
            }
            eventDispatcher.mediaPeriodReleased();
        }
    }

    /** Keeps the format of a track and drops its samples. */
    private static final class RecordingTrackOutput extends DummyTrackOutput {
        @Nullable
        Format format;

        @Override
        public void format(Format format) {
            this.format = format;
        }
    }

    /** Thrown when no extractor recognises the file. */
    public static final class UnrecognizedInputFormatException extends IOException {
        public final Uri uri;

        public UnrecognizedInputFormatException(Uri uri) {
            super("None of the available extractors could read the stream: " + uri);
            this.uri = uri;
        }
    }
}
