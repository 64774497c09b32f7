// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Receives the events of a media source: periods, loads and format changes. */
public interface MediaSourceEventListener {

    /** Facts about one load. */
    final class LoadEventInfo {
        /** What was asked for. */
        public final DataSpec dataSpec;
        /** The URI actually read, after redirects. */
        public final Uri uri;
        public final Map<String, List<String>> responseHeaders;
        /** Elapsed realtime when the event happened. */
        public final long elapsedRealtimeMs;
        /** How long the load has run so far. */
        public final long loadDurationMs;
        /** Bytes loaded so far. */
        public final long bytesLoaded;
        /** Attempt number of this load, from 1. */
        public final int currentAttempt;
        /** Most attempts the retry policy allows. */
        public final int maxAttempts;

        public LoadEventInfo(DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, int currentAttempt,
                int maxAttempts) {
            this.dataSpec = dataSpec;
            this.uri = uri;
            this.responseHeaders = responseHeaders;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.loadDurationMs = loadDurationMs;
            this.bytesLoaded = bytesLoaded;
            this.currentAttempt = currentAttempt;
            this.maxAttempts = maxAttempts;
        }
    }

    /** What the loaded data is for. */
    final class MediaLoadData {
        /** One of the C.DATA_TYPE_* values. */
        public final int dataType;
        /** One of the C.TRACK_TYPE_* values. */
        public final int trackType;
        @Nullable
        public final Format trackFormat;
        /** One of the C.SELECTION_REASON_* values. */
        public final int trackSelectionReason;
        @Nullable
        public final Object trackSelectionData;
        /** Media start time, or C.TIME_UNSET. */
        public final long mediaStartTimeMs;
        /** Media end time, or C.TIME_UNSET. */
        public final long mediaEndTimeMs;

        public MediaLoadData(int dataType, int trackType, @Nullable Format trackFormat,
                int trackSelectionReason, @Nullable Object trackSelectionData, long mediaStartTimeMs,
                long mediaEndTimeMs) {
            this.dataType = dataType;
            this.trackType = trackType;
            this.trackFormat = trackFormat;
            this.trackSelectionReason = trackSelectionReason;
            this.trackSelectionData = trackSelectionData;
            this.mediaStartTimeMs = mediaStartTimeMs;
            this.mediaEndTimeMs = mediaEndTimeMs;
        }
    }

    default void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    default void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    default void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
            boolean wasCanceled) {
    }

    default void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    default void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
    }

    default void onDownstreamFormatChanged(int windowIndex,
            @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    /**
     * Sends events to registered listeners, each on its own handler's thread, for one window and
     * period.
     */
    final class EventDispatcher {

        public final int windowIndex;
        @Nullable
        public final MediaSource.MediaPeriodId mediaPeriodId;
        private final CopyOnWriteArrayList<ListenerAndHandler> listeners;
        private final long mediaTimeOffsetMs;

        public EventDispatcher() {
            this(new CopyOnWriteArrayList<>(), 0, null, 0);
        }

        private EventDispatcher(CopyOnWriteArrayList<ListenerAndHandler> listeners, int windowIndex,
                @Nullable MediaSource.MediaPeriodId mediaPeriodId, long mediaTimeOffsetMs) {
            this.listeners = listeners;
            this.windowIndex = windowIndex;
            this.mediaPeriodId = mediaPeriodId;
            this.mediaTimeOffsetMs = mediaTimeOffsetMs;
        }

        /** Returns a dispatcher sharing the listeners, for another window, period and offset. */
        public EventDispatcher withParameters(int windowIndex,
                @Nullable MediaSource.MediaPeriodId mediaPeriodId, long mediaTimeOffsetMs) {
            return new EventDispatcher(listeners, windowIndex, mediaPeriodId, mediaTimeOffsetMs);
        }

        /**
         * A null handler is accepted here, and that listener then gets its events at once on the
         * dispatching thread. ExoPlayer's EventDispatcher rejects a null handler or listener.
         */
        public void addEventListener(@Nullable Handler handler, MediaSourceEventListener eventListener) {
            listeners.add(new ListenerAndHandler(handler, eventListener));
        }

        public void removeEventListener(MediaSourceEventListener eventListener) {
            for (ListenerAndHandler entry : listeners) {
                if (entry.listener == eventListener) {
                    listeners.remove(entry);
                }
            }
        }

        public void mediaPeriodCreated() {
            final MediaSource.MediaPeriodId id = mediaPeriodId;
            dispatch(listener -> listener.onMediaPeriodCreated(windowIndex, id));
        }

        public void mediaPeriodReleased() {
            final MediaSource.MediaPeriodId id = mediaPeriodId;
            dispatch(listener -> listener.onMediaPeriodReleased(windowIndex, id));
        }

        public void loadStarted(DataSpec dataSpec, int dataType, int trackType,
                @Nullable Format trackFormat, int trackSelectionReason, long mediaStartTimeUs,
                long mediaEndTimeUs, long elapsedRealtimeMs, int currentAttempt, int maxAttempts) {
            final LoadEventInfo info = new LoadEventInfo(dataSpec, dataSpec.uri,
                    Collections.emptyMap(), elapsedRealtimeMs, 0, 0, currentAttempt, maxAttempts);
            final MediaLoadData data = mediaLoadData(dataType, trackType, trackFormat,
                    trackSelectionReason, mediaStartTimeUs, mediaEndTimeUs);
            dispatch(listener -> listener.onLoadStarted(windowIndex, mediaPeriodId, info, data));
        }

        public void loadCompleted(DataSpec dataSpec, Uri uri, int dataType, int trackType,
                @Nullable Format trackFormat, int trackSelectionReason, long mediaStartTimeUs,
                long mediaEndTimeUs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                int currentAttempt, int maxAttempts) {
            // Response headers are always an empty map in this stub. ExoPlayer's loadCompleted,
            // loadCanceled and loadError take the headers that were received and pass them on in
            // LoadEventInfo.
            final LoadEventInfo info = new LoadEventInfo(dataSpec, uri, Collections.emptyMap(),
                    elapsedRealtimeMs, loadDurationMs, bytesLoaded, currentAttempt, maxAttempts);
            final MediaLoadData data = mediaLoadData(dataType, trackType, trackFormat,
                    trackSelectionReason, mediaStartTimeUs, mediaEndTimeUs);
            dispatch(listener -> listener.onLoadCompleted(windowIndex, mediaPeriodId, info, data));
        }

        public void loadCanceled(DataSpec dataSpec, Uri uri, int dataType, int trackType,
                @Nullable Format trackFormat, int trackSelectionReason, long mediaStartTimeUs,
                long mediaEndTimeUs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                int currentAttempt, int maxAttempts) {
            final LoadEventInfo info = new LoadEventInfo(dataSpec, uri, Collections.emptyMap(),
                    elapsedRealtimeMs, loadDurationMs, bytesLoaded, currentAttempt, maxAttempts);
            final MediaLoadData data = mediaLoadData(dataType, trackType, trackFormat,
                    trackSelectionReason, mediaStartTimeUs, mediaEndTimeUs);
            dispatch(listener -> listener.onLoadCanceled(windowIndex, mediaPeriodId, info, data));
        }

        /** Media of a track from the given time on has been dropped before it was played. */
        public void upstreamDiscarded(int trackType, long mediaStartTimeUs, long mediaEndTimeUs) {
            final MediaLoadData data = mediaLoadData(C.DATA_TYPE_MEDIA, trackType, null,
                    C.SELECTION_REASON_ADAPTIVE, mediaStartTimeUs, mediaEndTimeUs);
            dispatch(listener -> listener.onUpstreamDiscarded(windowIndex, mediaPeriodId, data));
        }

        /** The format of the media being played of a track has changed, at the given media time. */
        public void downstreamFormatChanged(int trackType, @Nullable Format trackFormat,
                int trackSelectionReason, long mediaTimeUs) {
            final MediaLoadData data = mediaLoadData(C.DATA_TYPE_MEDIA, trackType, trackFormat,
                    trackSelectionReason, mediaTimeUs, C.TIME_UNSET);
            dispatch(listener -> listener.onDownstreamFormatChanged(windowIndex, mediaPeriodId, data));
        }

        public void loadError(DataSpec dataSpec, Uri uri, int dataType, int trackType,
                @Nullable Format trackFormat, int trackSelectionReason, long mediaStartTimeUs,
                long mediaEndTimeUs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                int currentAttempt, int maxAttempts, final IOException error, final boolean wasCanceled) {
            final LoadEventInfo info = new LoadEventInfo(dataSpec, uri, Collections.emptyMap(),
                    elapsedRealtimeMs, loadDurationMs, bytesLoaded, currentAttempt, maxAttempts);
            final MediaLoadData data = mediaLoadData(dataType, trackType, trackFormat,
                    trackSelectionReason, mediaStartTimeUs, mediaEndTimeUs);
            dispatch(listener -> listener.onLoadError(windowIndex, mediaPeriodId, info, data, error, wasCanceled));
        }

        /** Runs the event for each listener, on its handler's thread (at once when it has none). */
        private void dispatch(Consumer<MediaSourceEventListener> event) {
            for (ListenerAndHandler entry : listeners) {
                final MediaSourceEventListener listener = entry.listener;
                if (entry.handler == null) {
                    event.accept(listener);
                } else {
                    // This stub always posts when a handler is set, even when called on that
                    // handler's own thread. ExoPlayer's dispatcher runs the event at once when the
                    // handler's looper is the caller's.
                    entry.handler.post(() -> event.accept(listener));
                }
            }
        }

        private MediaLoadData mediaLoadData(int dataType, int trackType, @Nullable Format trackFormat,
                int trackSelectionReason, long mediaStartTimeUs, long mediaEndTimeUs) {
            // trackSelectionData is always null here, because no dispatch method in this stub
            // takes it. ExoPlayer's load methods carry the caller's value through to
            // MediaLoadData.
            return new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, null,
                    adjustMediaTime(mediaStartTimeUs), adjustMediaTime(mediaEndTimeUs));
        }

        private long adjustMediaTime(long mediaTimeUs) {
            return mediaTimeUs == C.TIME_UNSET ? C.TIME_UNSET : mediaTimeOffsetMs + mediaTimeUs / 1000;
        }

        private static final class ListenerAndHandler {
            final Handler handler;
            final MediaSourceEventListener listener;

            ListenerAndHandler(Handler handler, MediaSourceEventListener listener) {
                this.handler = handler;
                this.listener = listener;
            }
        }
    }
}
