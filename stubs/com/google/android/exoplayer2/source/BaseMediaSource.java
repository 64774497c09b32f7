// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Base of the media sources: keeps the callers and the listeners, and tells every caller of each
 * new timeline. Subclasses prepare and release themselves.
 */
public abstract class BaseMediaSource implements MediaSource {

    private final ArrayList<MediaSourceCaller> mediaSourceCallers = new ArrayList<>(1);
    private final MediaSourceEventListener.EventDispatcher eventDispatcher =
            new MediaSourceEventListener.EventDispatcher();

    @Nullable
    private Timeline timeline;
    private boolean prepared;
    /** The error that stopped the timeline from being refreshed; cleared on release. */
    @Nullable
    private IOException sourceInfoRefreshError;

    /** Starts preparing; called once, for the first caller. */
    protected abstract void prepareSourceInternal(@Nullable TransferListener mediaTransferListener);

    /** Frees the source's resources; called when the last caller has gone. */
    protected abstract void releaseSourceInternal();

    /** Hands a new timeline to every caller. */
    protected final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
        for (MediaSourceCaller caller : new ArrayList<>(mediaSourceCallers)) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    /** Returns a dispatcher for events of window 0 and the given period. */
    protected final MediaSourceEventListener.EventDispatcher createEventDispatcher(
            @Nullable MediaPeriodId mediaPeriodId) {
        return eventDispatcher.withParameters(0, mediaPeriodId, 0);
    }

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        eventDispatcher.addEventListener(handler, eventListener);
    }

    @Override
    public final void removeEventListener(MediaSourceEventListener eventListener) {
        eventDispatcher.removeEventListener(eventListener);
    }

    @Override
    public final void prepareSource(MediaSourceCaller caller, @Nullable TransferListener mediaTransferListener) {
        // ExoPlayer records the looper of the first caller and throws if a later caller prepares
        // on another thread; this stub checks no thread.
        mediaSourceCallers.add(caller);
        if (!prepared) {
            prepared = true;
            prepareSourceInternal(mediaTransferListener);
        } else if (timeline != null) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    @Override
    public final void releaseSource(MediaSourceCaller caller) {
        mediaSourceCallers.remove(caller);
        if (mediaSourceCallers.isEmpty() && prepared) {
            prepared = false;
            timeline = null;
            sourceInfoRefreshError = null;
            releaseSourceInternal();
        }
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (sourceInfoRefreshError != null) {
            throw sourceInfoRefreshError;
        }
    }

    @Override
    public long getLiveEdge(boolean updateIfNecessary) {
        return C.TIME_UNSET;
    }

    // Manifest loading, shared by the adaptive (DASH, SmoothStreaming, HLS) sources.

    /** Parses a manifest (or playlist) read from the URI. */
    protected interface ManifestParser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    /** The outcome of one manifest read. */
    protected static final class ManifestLoad<T> {
        public final DataSpec dataSpec;
        /** The URI read, after redirects. */
        public final Uri uri;
        @Nullable public final T result;
        @Nullable public final IOException error;
        public final long bytesLoaded;
        /** Elapsed realtime when the read ended. */
        public final long endTimeMs;

        ManifestLoad(DataSpec dataSpec, Uri uri, @Nullable T result, @Nullable IOException error, long bytesLoaded,
                long endTimeMs) {
            this.dataSpec = dataSpec;
            this.uri = uri;
            this.result = result;
            this.error = error;
            this.bytesLoaded = bytesLoaded;
            this.endTimeMs = endTimeMs;
        }
    }

    /** A handler on the current thread's looper, else on the main looper. */
    protected static Handler createHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Reads and parses a manifest on the calling thread; an IO error is kept in the result. */
    protected static <T> ManifestLoad<T> readManifest(DataSource dataSource, DataSpec dataSpec,
            ManifestParser<T> parser) {
        T result = null;
        IOException error = null;
        Uri actualUri = dataSpec.uri;
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            inputStream.open();
            if (dataSource.getUri() != null) {
                actualUri = dataSource.getUri();
            }
            result = parser.parse(actualUri, inputStream);
        } catch (IOException e) {
            error = e;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
        return new ManifestLoad<>(dataSpec, actualUri, result, error, inputStream.bytesRead(),
                SystemClock.elapsedRealtime());
    }

    /**
     * A thread (not started yet) that reads the manifest and hands the outcome to the callback on the
     * handler's thread.
     */
    protected static <T> Thread newManifestLoadThread(DataSource dataSource, DataSpec dataSpec,
            ManifestParser<T> parser, Handler handler, Consumer<ManifestLoad<T>> callback,
            String threadName) {
        return new Thread(() -> {
            ManifestLoad<T> load = readManifest(dataSource, dataSpec, parser);
            handler.post(() -> callback.accept(load));
        }, threadName);
    }

    /**
     * A thread (not started yet) that loads a manifest: the listeners are told of the load's start at
     * once and, on the handler's thread, of its end, and the callback is handed the outcome; both
     * only while {@code wanted} still says yes.
     */
    protected final <T> Thread newManifestLoadThread(DataSource dataSource, Uri uri, ManifestParser<T> parser,
            Handler handler, int attempt, int maxAttempts, BooleanSupplier wanted,
            Consumer<ManifestLoad<T>> callback, String threadName) {
        DataSpec dataSpec = new DataSpec(uri);
        MediaSourceEventListener.EventDispatcher dispatcher = createEventDispatcher(null);
        long loadStartMs = dispatchManifestLoadStarted(dispatcher, dataSpec, C.DATA_TYPE_MANIFEST, attempt,
                maxAttempts);
        return newManifestLoadThread(dataSource, dataSpec, parser, handler, load -> {
            if (wanted.getAsBoolean()) {
                dispatchManifestLoadEnded(dispatcher, load, C.DATA_TYPE_MANIFEST, loadStartMs,
                        SystemClock.elapsedRealtime(), attempt, maxAttempts);
                callback.accept(load);
            }
        }, threadName);
    }

    /** Tells the listeners that a manifest load starts now; returns the elapsed realtime. */
    protected static long dispatchManifestLoadStarted(MediaSourceEventListener.EventDispatcher dispatcher,
            DataSpec dataSpec, int dataType, int attempt, int maxAttempts) {
        long loadStartMs = SystemClock.elapsedRealtime();
        dispatcher.loadStarted(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, null, C.SELECTION_REASON_UNKNOWN,
                C.TIME_UNSET, C.TIME_UNSET, loadStartMs, attempt, maxAttempts);
        return loadStartMs;
    }

    /** Tells the listeners that a manifest load has completed or failed at the given time. */
    protected static void dispatchManifestLoadEnded(MediaSourceEventListener.EventDispatcher dispatcher,
            ManifestLoad<?> load, int dataType, long loadStartMs, long endTimeMs, int attempt, int maxAttempts) {
        if (load.error != null) {
            dispatcher.loadError(load.dataSpec, load.uri, dataType, C.TRACK_TYPE_UNKNOWN, null,
                    C.SELECTION_REASON_UNKNOWN, C.TIME_UNSET, C.TIME_UNSET, endTimeMs, endTimeMs - loadStartMs,
                    load.bytesLoaded, attempt, maxAttempts, load.error, false);
        } else {
            dispatcher.loadCompleted(load.dataSpec, load.uri, dataType, C.TRACK_TYPE_UNKNOWN, null,
                    C.SELECTION_REASON_UNKNOWN, C.TIME_UNSET, C.TIME_UNSET, endTimeMs, endTimeMs - loadStartMs,
                    load.bytesLoaded, attempt, maxAttempts);
        }
    }

    /**
     * Schedules another attempt of a failed manifest load (1 s more after each failure, 5 s at most)
     * while attempts are left; else the error is the one {@link #maybeThrowSourceInfoRefreshError}
     * throws.
     */
    protected final void retryManifestLoad(@Nullable Handler handler, Runnable load, int failedAttempts,
            int maxAttempts, IOException error) {
        // ExoPlayer's default load error policy waits the same min((n - 1) * 1000, 5000) ms but
        // gives up at once on parser errors; this stub retries any IOException, so after the first
        // failure the retry runs with no delay, and from the sixth failure on it waits 5 s.
        if (failedAttempts < maxAttempts && handler != null) {
            handler.postDelayed(load, Math.min((failedAttempts - 1) * 1000L, 5000L));
        } else {
            sourceInfoRefreshError = error;
        }
    }

    /**
     * Where playback of a window starts for a start position override in milliseconds: from the
     * window start, or back from its end when negative.
     */
    protected static long resolveStartPositionOverrideUs(long overrideMs, long windowDurationUs) {
        long overrideUs = C.msToUs(Math.abs(overrideMs));
        return overrideMs >= 0 ? Math.min(overrideUs, windowDurationUs) : Math.max(0, windowDurationUs - overrideUs);
    }
}
