/*
 * Holds a separate copy-on-write list for each kind of playback listener and passes each
 * notification to the matching list. The addListener overloads reject null and skip a listener
 * already present, and the removeListener overloads reject null and drop one equal entry. Most
 * notify methods return early when their list is empty. They then call listeners at once when
 * already on the handler's looper thread, or post a notifier runnable built from their arguments
 * to that handler. A few always post and a few always call listeners on the caller's thread. The
 * connectivityLost flag links notifyConnectivityLost and notifyConnectivityGained, so on the
 * handler thread a repeated loss or gain is reported only once.
 */
package com.branovex.android.player;

import android.os.Handler;
import android.view.Surface;

import com.branovex.tracing.Tracer;
import com.branovex.android.PlayerSDK;
import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.android.drm.DrmCallback;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerListeners {
    /**
     * Called directly for onVideoSizeChanged, onSeekRangeChanged, onPlaybackStateChanged,
     * onSeekTo, onError and onFatalError. Its emptiness also gates the speed, duration, display,
     * position, buffering, track and connectivity notifications.
     */
    final List<PlayerEventListener> playerListeners;

    /**
     * Load started, completed, canceled, error and upstream-discarded events reach these listeners
     * through a notifier runnable. That runnable is run in place on the handler thread and posted
     * from any other thread.
     */
    final List<LoadEventListener> loadListeners;
    final List<TimelineListener> timelineListeners;
    /**
     * DrmCallback registrations. notifyDrmKeysLoaded posts to the handler whenever this list is
     * non-empty, and getDrmCallbacks exposes it read-only.
     */
    final List<DrmCallback> sessionListeners;
    final List<MetadataListener> metadataListeners;
    final List<PlayerStateListener> stateListeners;
    /**
     * The only list whose add and remove methods are public. Its listeners receive ad break start,
     * progress and finish.
     */
    final List<PlaybackController.PlaybackListener> adBreakListeners;
    /**
     * Targets of notifyQualityChanged, which resolves an index to a VideoQuality before delivering
     * it.
     */
    final List<MediaEventListener> qualityListeners;
    /**
     * Non-empty is required before audio or video format changes are posted.
     * getBandwidthSampleListeners exposes this list.
     */
    final List<MediaChunkListener> bitrateListeners;
    /**
     * Called synchronously by the three transfer methods, with no handler hop and no empty check;
     * an empty list simply makes the loop do nothing.
     */
    private final List<TransferListener> transferListeners;
    final List<VideoListener> videoRendererListeners;
    /**
     * Gate and targets for the audio session, underrun, input format, decoder initialized, enabled
     * and disabled events.
     */
    final List<AudioListener> audioListeners;
    /**
     * Its looper thread is the delivery thread. Methods compare it with the current thread to
     * choose between a direct loop and handler.post.
     */
    private final Handler handler;
    /**
     * True from a reported loss until a reported gain or a call to reset. The connectivity methods
     * read and write it only on their handler-thread branches.
     */
    private boolean connectivityLost;

    /**
     * handler must be non-null for every method that posts or checks the looper thread.
     */
    PlayerListeners(Handler handler) {
        this.handler = handler;
        // CopyOnWriteArrayList iterates a snapshot. A callback that adds or removes listeners does
        // not disturb the loop in progress, and the change takes effect from the next
        // notification.
        playerListeners = new CopyOnWriteArrayList<>();
        loadListeners = new CopyOnWriteArrayList<>();
        timelineListeners = new CopyOnWriteArrayList<>();
        sessionListeners = new CopyOnWriteArrayList<>();
        metadataListeners = new CopyOnWriteArrayList<>();
        stateListeners = new CopyOnWriteArrayList<>();
        adBreakListeners = new CopyOnWriteArrayList<>();
        qualityListeners = new CopyOnWriteArrayList<>();
        bitrateListeners = new CopyOnWriteArrayList<>();
        transferListeners = new CopyOnWriteArrayList<>();
        videoRendererListeners = new CopyOnWriteArrayList<>();
        audioListeners = new CopyOnWriteArrayList<>();

    }

    /**
     * Empties all twelve lists but leaves connectivityLost as it is. Runnables already posted to
     * the handler are not touched and stay queued.
     */
    void removeAllListeners() {
        playerListeners.clear();
        loadListeners.clear();
        timelineListeners.clear();
        sessionListeners.clear();
        metadataListeners.clear();
        stateListeners.clear();
        adBreakListeners.clear();
        qualityListeners.clear();
        bitrateListeners.clear();
        transferListeners.clear();
        videoRendererListeners.clear();
        audioListeners.clear();
    }

    /**
     * Forgets a connectivity loss seen in the released playback, so the next one starts clean.
     */
    void reset() {
        connectivityLost = false;
    }

    /**
     * Always posts, even when called on the handler thread, so the notification runs after
     * whatever the looper is handling now rather than inside it.
     */
    void notifySpeedChanged(float speed) {
        if (playerListeners.isEmpty()) return;
        handler.post(new SpeedChangedNotifier(this, speed));
    }

    void notifyAudioSessionId(final int audioSessionId) {
        if (audioListeners.isEmpty()) return;

        // On the looper thread the loop below runs immediately. From any other thread a runnable
        // carrying audioSessionId is queued at the end of the handler's message queue, so the
        // caller returns before any listener runs.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AudioSessionIdNotifier(this, audioSessionId));
        } else {
            for (AudioListener listener : audioListeners) listener.onAudioSessionId(audioSessionId);
        }
    }

    void notifyVideoSizeChanged(final int width, final int height,
                                       final float pixelWidthHeightRatio) {
        // The trace string is set before the empty check, so it follows every size change even
        // with no listeners; for example width 1920 and height 1080 give "1920x1080".
        Tracer.setString("CL-Playback-Video", width + "x" + height);
        if (playerListeners.isEmpty()) return;

        // Runs on the caller's thread with no handler hop, unlike most notifications here.
        for (PlayerEventListener listener : playerListeners)
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
    }

    void notifyDroppedFrames(int droppedFrames, long elapsedMs) {
        if (videoRendererListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new DroppedFramesNotifier(this, droppedFrames, elapsedMs));
        } else {
            for (VideoListener listener : videoRendererListeners)
                listener.onDroppedFrames(droppedFrames, elapsedMs);
        }
    }

    void notifyAudioSinkUnderrun(final int bufferSize, final long bufferSizeMs,
                                        final long elapsedSinceLastFeedMs) {
        if (audioListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(
                    new AudioSinkUnderrunNotifier(this, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs));
        } else {
            for (AudioListener listener : audioListeners)
                listener.onAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
    }

    /**
     * Always posted, like notifySpeedChanged.
     */
    void notifyDurationChanged(long durationUs) {
        if (playerListeners.isEmpty()) return;
        handler.post(new DurationChangedNotifier(this, durationUs));
    }

    void notifySeekRangeChanged(long rangeStartMs, long rangeEndMs) {
        if (playerListeners.isEmpty()) return;
        // Direct dispatch on the caller's thread.
        for (PlayerEventListener listener : playerListeners)
            listener.onSeekRangeChanged(rangeStartMs, rangeEndMs);
    }

    void notifyRenderedFirstFrame(final Surface surface) {
        if (videoRendererListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new SurfaceRenderedNotifier(this, surface));
        } else {
            for (VideoListener listener : videoRendererListeners)
                listener.onRenderedFirstFrame(surface);
        }
    }

    void notifyAdBreakStarted(final TrackInfo trackInfo) {
        if (adBreakListeners.isEmpty()) return;
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AdBreakStartedNotifier(this, trackInfo));
        } else {
            for (PlaybackController.PlaybackListener listener : adBreakListeners)
                listener.onAdBreakStarted(trackInfo);
        }
    }

    /**
     * Register a playback progress listener
     */
    public void addListener(PlaybackController.PlaybackListener listener) {
        // A null listener throws NullPointerException at once. An equal listener already present
        // is left as it is, so registering it twice still gives one callback per event.
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!adBreakListeners.contains(listener)) adBreakListeners.add(listener);
    }

    /**
     * Same null and duplicate rules as every addListener overload.
     */
    void addListener(final DrmCallback listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!sessionListeners.contains(listener)) sessionListeners.add(listener);
    }

    void notifyStateChanged(PlayerController.PlaybackState newEvent) {
        if (playerListeners.isEmpty()) return;
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new PlaybackStateNotifier(this, newEvent));
        } else {
            for (PlayerEventListener listener : playerListeners)
                listener.onPlaybackStateChanged(newEvent);
        }
    }

    /**
     * Nothing is posted about this player when no state listener is registered.
     */
    void notifyDestroyed(PlayerController player) {
        if (stateListeners.isEmpty()) return;
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new DestroyedNotifier(this, player));
        } else {
            for (PlayerStateListener listener : stateListeners) listener.onPlayerDestroyed(player);
        }
    }

    void notifyQualityChanged(PlayerController player, int index, int eventType,
                                     String trigger, long durationMS, long positionMS) {
        // Dropped when no quality listener is registered and also while
        // player.getAnalyticsCallbacks().isPlaying() returns true. Both checks run on the caller's
        // thread before any post.
        if (qualityListeners.isEmpty() || player.getAnalyticsCallbacks().isPlaying()) return;

        final List<VideoQuality> list = player.getVideoQualities();
        // Valid indexes are 0 to size-1 of the list from getVideoQualities; anything else is logged
        // and the event dropped.
        if (index < 0 || index >= list.size()) {
            Logger.warn("PlayerListeners", "Unable to find the quality by index");
            return;
        }

        // The quality is resolved on the caller's thread, so the posted runnable carries the
        // object chosen at call time. For example, with three qualities, index 2 selects the third
        // entry.
        final VideoQuality quality = list.get(index);
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new EventBroadcaster(this, quality, eventType, trigger, durationMS, positionMS));
        } else {
            for (MediaEventListener listener : qualityListeners)
                listener.onMediaEvent(quality, eventType, trigger, durationMS, positionMS);
        }
    }

    /**
     * Register state listener
     */
    void addListener(PlayerStateListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    /**
     * Register callback for player status updates
     */
    void addListener(PlayerEventListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!playerListeners.contains(listener)) playerListeners.add(listener);
    }

    /**
     * Register a listener on the load events
     */
    void addListener(final LoadEventListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!loadListeners.contains(listener)) loadListeners.add(listener);
    }

    /**
     * Register a listener on the timeline events
     */
    void addListener(TimelineListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!timelineListeners.contains(listener)) timelineListeners.add(listener);
    }

    /**
     * Always posted.
     */
    void notifyDisplayChanged(DisplayInfo displayInfo, boolean displayPermitted) {
        if (playerListeners.isEmpty()) return;
        handler.post(new DisplayChangedNotifier(this, displayInfo, displayPermitted));
    }

    /**
     * Register a listener for quality change events
     */
    void addListener(MediaEventListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!qualityListeners.contains(listener)) qualityListeners.add(listener);
    }

    /**
     * Logging and tracing happen before the listener check, so an error is logged even when nobody
     * listens.
     */
    public void notifyError(final BranovexPlayerException e) {
        if (e != null) {
            e.log();
            int traceSeverity = PlayerSDK.logLevelMin;
            // A negative PlayerSDK.logLevelMin disables tracing; otherwise errors with severity up
            // to it are traced. Example: threshold 1 traces severities 0 and 1, not 2.
            if (traceSeverity >= 0 && traceSeverity >= e.getSeverity()) {
                Tracer.logException(e);
            }
        }
        // With listeners present a null error is only logged; without listeners it is ignored
        // silently.
        if (playerListeners.isEmpty()) return;
        if (e != null) {
            // Delivered on the caller's thread without the handler, so when the connectivity
            // methods call this from the handler thread, onError runs on that thread.
            for (PlayerEventListener listener : playerListeners) listener.onError(e);
        } else {
            Logger.error("PlayerListeners", "Unable to delegate NULL error");
        }
    }

    /**
     * Register listener for any bitrate changes
     */
    void addListener(MediaChunkListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!bitrateListeners.contains(listener)) bitrateListeners.add(listener);

    }

    /**
     * Register a listener for events on the video renderer.
     */
    void addListener(VideoListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!videoRendererListeners.contains(listener)) videoRendererListeners.add(listener);
    }

    void addListener(MetadataListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!metadataListeners.contains(listener)) metadataListeners.add(listener);
    }

    void notifyAudioInputFormatChanged(final Format format) {
        if (audioListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AudioInputFormatNotifier(this, format));
        } else {
            for (AudioListener listener : audioListeners)
                listener.onAudioInputFormatChanged(format);
        }
    }

    void notifyAudioFormatChanged(final Format format, final int trackSelectionReason, final long mediaTimeMs) {
        // format is dereferenced before the empty check, so it must be non-null even with no
        // bitrate listeners. The trace value is updated either way.
        Tracer.setValue("CL-Playback-Audio-Bitrate", format.bitrate);
        if (bitrateListeners.isEmpty()) return;
        // Always posted, whatever the calling thread.
        handler.post(
                new AudioFormatChangedNotifier(this, format, trackSelectionReason, mediaTimeMs));
    }

    void notifyVideoFormatChanged(final Format format, final int trackSelectionReason,
                                          final long mediaTimeMs, final VideoQuality info) {
        // As on the audio path, the bitrate is traced first and format must be non-null.
        Tracer.setValue("CL-Playback-Video-Bitrate", format.bitrate);
        if (bitrateListeners.isEmpty()) return;
        handler.post(
                new VideoFormatChangedNotifier(this, format, trackSelectionReason, mediaTimeMs, info));
    }

    void notifyPeriodChanged(final Timeline.Period newPeriod) {
        if (timelineListeners.isEmpty()) return;
        // The runnable is built once and then either posted or run in place, so both paths deliver
        // the same event.
        Runnable periodEventDispatcher = new PeriodEventDispatcher(this, newPeriod);
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(periodEventDispatcher);
        } else {
            periodEventDispatcher.run();
        }

    }

    void notifyTimelineChanged(Timeline timeline, Object manifest) {
        if (timelineListeners.isEmpty()) return;

        Runnable periodEventDispatcher = new TimelineEventDispatcher(this, timeline, manifest);

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(periodEventDispatcher);
        } else {
            periodEventDispatcher.run();
        }

    }

    void notifyAudioDisabled(final DecoderCounters counters) {
        if (audioListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AudioDisabledNotifier(this, counters));
        } else {
            for (AudioListener listener : audioListeners) listener.onAudioDisabled(counters);
        }
    }

    void notifyTransferEnd(DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
        // Runs synchronously on the caller's thread. An exception thrown by one listener ends the
        // loop before the later listeners are called.
        for (TransferListener listener : transferListeners)
            listener.onTransferEnd(dataSource, dataSpec, isNetwork);
    }

    void notifyBytesTransferred(DataSource dataSource, DataSpec dataSpec, boolean isNetwork,
                                int bytesTransferred) {
        for (TransferListener listener : transferListeners)
            listener.onBytesTransferred(dataSource, dataSpec, isNetwork, bytesTransferred);
    }

    void notifyLoadStarted(DataSpec dataSpec, int trackType, int dataType,
                                    int trackSelectionReason, Format trackFormat,
                                    long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt,
                                    int maxAttempts) {
        if (loadListeners.isEmpty()) return;

        // The dispatcher constructors take dataType before trackType, the reverse of this method's
        // parameter order; the other load methods below pass them the same way.
        Runnable eventDispatcher =
                new LoadStartedNotifier(this, dataSpec, dataType, trackType, trackSelectionReason, trackFormat,
                        mediaStartTimeMs, mediaEndTimeMs, currentAttempt, maxAttempts);
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(eventDispatcher);
        } else {
            eventDispatcher.run();
        }

    }

    void notifyLoadCanceled(final DataSpec dataSpec, final int trackType, final int dataType,
                                              final long bytesLoaded, final int trackSelectionReason, final Format trackFormat,
                                              final long mediaStartTimeMs, final long mediaEndTimeMs, final long elapsedRealtimeMs,
                                              final long loadDurationMs, final int currentAttempt,
                                              final int maxAttempts) {

        if (loadListeners.isEmpty()) return;

        // Besides swapping trackType and dataType, the dispatcher takes bytesLoaded after
        // elapsedRealtimeMs. Both are long, so reordering these arguments would still compile and
        // silently swap the values.
        Runnable runnable = new LoadCanceledNotifier(this, dataSpec, dataType, trackType,
                trackSelectionReason, trackFormat, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs,
                bytesLoaded, loadDurationMs, currentAttempt, maxAttempts);

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    void notifyLoadError(DataSpec dataSpec, final int trackType, final int dataType, final long bytesLoaded,
                                 int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs,
                                 long elapsedRealtimeMs, long loadDurationMs, int currentAttempt, int maxAttempts,
                                 HttpResponseIOException e) {

        if (loadListeners.isEmpty()) return;
        // Same argument order as notifyLoadCanceled, with the HttpResponseIOException appended
        // last.
        Runnable runnable = new LoadErrorDispatcher(this, dataSpec, dataType, trackType,
                trackSelectionReason, trackFormat, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs,
                bytesLoaded, loadDurationMs, currentAttempt, maxAttempts, e);

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    void addListener(TransferListener listener) {
        // Same null and duplicate rules as the other overloads.
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        if (!transferListeners.contains(listener)) transferListeners.add(listener);
    }

    void notifyAudioDecoderInitialized(final String decoderName, final long initializedTimestampMs,
                                              final long initializationDurationMs) {
        if (audioListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AudioDecoderInitializedNotifier(this, decoderName, initializedTimestampMs,
                    initializationDurationMs));
        } else {
            for (AudioListener listener : audioListeners)
                listener.onAudioDecoderInitialized(decoderName, initializedTimestampMs,
                        initializationDurationMs);
        }

    }

    void notifyMetadata(final List<Metadata.Entry> entries) {
        if (metadataListeners.isEmpty()) return;
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new MetadataNotifier(this, entries));
        } else {
            // Each listener receives the same entries list object.
            for (final MetadataListener listener : metadataListeners) listener.onMetadata(entries);

        }

    }

    /**
     * Public, and posts even when called on the handler thread.
     */
    public void notifyDrmKeysLoaded() {
        if (sessionListeners.isEmpty()) return;
        handler.post(new DrmKeysLoadedNotifier(this));
    }

    void notifyUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        if (loadListeners.isEmpty()) return;
        Runnable eventDispatcher = new UpstreamDiscardedNotifier(this, trackType, mediaStartTimeMs, mediaEndTimeMs);
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(eventDispatcher);
        } else {
            eventDispatcher.run();
        }

    }

    /**
     * Ad break progress notification
     */
    void notifyAdProgress(long positionMs) {
        // Same thread rule as the other ad break events; on the handler thread the listeners are
        // called in registration order.
        if (adBreakListeners.isEmpty()) return;
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AdProgressNotifier(this, positionMs));
        } else {
            for (PlaybackController.PlaybackListener listener : adBreakListeners)
                listener.onAdBreakProgress(positionMs);
        }
    }

    public void removeListener(PlaybackController.PlaybackListener listener) {
        // Null throws; removing a listener that was never added changes nothing.
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        // List.remove drops the first equal entry. Because addListener never adds an equal
        // listener twice, that is normally the only entry.
        adBreakListeners.remove(listener);
    }

    void removeListener(DrmCallback listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        sessionListeners.remove(listener);
    }

    void notifyReleased(PlayerController player) {
        if (stateListeners.isEmpty()) return;
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new ReleasedNotifier(this, player));
        } else {
            for (PlayerStateListener listener : stateListeners) listener.onPlayerReleased(player);
        }
    }

    void removeListener(PlayerStateListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        stateListeners.remove(listener);
    }

    void removeListener(PlayerEventListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        playerListeners.remove(listener);
    }

    void removeListener(final LoadEventListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        loadListeners.remove(listener);
    }

    void removeListener(final TimelineListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        timelineListeners.remove(listener);
    }

    void removeListener(MediaEventListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        qualityListeners.remove(listener);
    }

    public void notifyFatalError(final BranovexPlayerException e) {
        // Unlike notifyError, nothing is logged or traced here. The exception goes straight to
        // onFatalError on the caller's thread, and a null is logged only when listeners exist.
        if (playerListeners.isEmpty()) return;
        if (e != null) {
            for (PlayerEventListener listener : playerListeners) listener.onFatalError(e);
        } else {
            Logger.error("PlayerListeners", "Unable to delegate NULL error");
        }
    }

    void removeListener(MediaChunkListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        bitrateListeners.remove(listener);
    }

    void removeListener(VideoListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        videoRendererListeners.remove(listener);
    }

    void removeListener(MetadataListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");
        metadataListeners.remove(listener);
    }

    void notifyVideoInputFormatChanged(final Format format) {
        if (videoRendererListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new VideoInputFormatNotifier(this, format));
        } else {
            for (VideoListener listener : videoRendererListeners)
                listener.onVideoInputFormatChanged(format);
        }
    }

    void notifyAudioEnabled(final DecoderCounters decoderCounters) {
        if (audioListeners.isEmpty()) return;
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AudioEnabledNotifier(this, decoderCounters));
        } else {
            for (AudioListener listener : audioListeners) listener.onAudioEnabled(decoderCounters);
        }
    }

    void notifyTransferStart(DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
        // Synchronous on the caller's thread, like the other transfer notifications.
        for (TransferListener listener : transferListeners)
            listener.onTransferStart(dataSource, dataSpec, isNetwork);
    }

    void notifyLoadCompleted(DataSpec dataSpec, final int trackType, final int dataType, final long bytesLoaded,
                                  final int trackSelectionReason, final Format trackFormat, final long mediaStartTimeMs,
                                  final long mediaEndTimeMs, final long elapsedRealtimeMs, final long loadDurationMs,
                                  final int currentAttempt, final int maxAttempts) {
        if (loadListeners.isEmpty()) return;

        // Argument order matches notifyLoadCanceled: dataType before trackType, and bytesLoaded
        // after elapsedRealtimeMs.
        Runnable eventDispatcher = new LoadCompletedNotifier(this, dataSpec, dataType, trackType,
                trackSelectionReason, trackFormat, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs,
                bytesLoaded, loadDurationMs, currentAttempt, maxAttempts);

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(eventDispatcher);
        } else {
            eventDispatcher.run();
        }

    }

    void removeListener(TransferListener listener) {
        if (listener == null) throw new NullPointerException("NULL listener not permitted");

        transferListeners.remove(listener);
    }

    void notifyVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                                              long initializationDurationMs) {
        if (videoRendererListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new VideoDecoderInitializedNotifier(this, decoderName, initializedTimestampMs,
                    initializationDurationMs));
        } else {
            for (VideoListener listener : videoRendererListeners)
                listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs,
                        initializationDurationMs);
        }
    }

    void notifyAdBreakFinished() {
        if (adBreakListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new AdBreakFinishedNotifier(this));
        } else {
            for (PlaybackController.PlaybackListener listener : adBreakListeners)
                listener.onAdBreakFinished();
        }
    }

    void notifyPositionChanged(long positionMS) {
        // Traced on every call, including when no listener is registered; delivery to listeners is
        // always posted.
        Tracer.setValue("CL-Playback-PositionMS", positionMS);
        if (playerListeners.isEmpty()) return;
        handler.post(new PositionChangedNotifier(this, positionMS));
    }

    void notifyVideoDisabled(final DecoderCounters decoderCounters) {
        if (videoRendererListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new VideoDisabledNotifier(this, decoderCounters));
        } else {
            for (VideoListener listener : videoRendererListeners)
                listener.onVideoDisabled(decoderCounters);
        }
    }

    void notifyFullyBuffered() {
        if (playerListeners.isEmpty()) return;
        // Always posted.
        handler.post(new FullyBufferedNotifier(this));
    }

    void notifySeekTo(long positionUs) {
        if (playerListeners.isEmpty()) return;
        // Direct dispatch on the caller's thread, so onSeekTo can run before a position or state
        // notification that was posted earlier and is still queued.
        for (PlayerEventListener listener : playerListeners) listener.onSeekTo(positionUs);
    }

    void notifyVideoEnabled(DecoderCounters counters) {
        if (videoRendererListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new VideoEnabledNotifier(this, counters));
        } else {
            for (VideoListener listener : videoRendererListeners) listener.onVideoEnabled(counters);
        }
    }

    void notifyTrackSelectionChanged() {
        if (playerListeners.isEmpty()) return;
        // Always posted.
        handler.post(new TracksChangedNotifier(this));
    }

    List<PlaybackController.PlaybackListener> getPlaybackListeners() {
        // Returns a read-only view, not a copy. Later add or remove calls show through it, and
        // changing it throws UnsupportedOperationException; the getters below work the same way.
        return Collections.unmodifiableList(adBreakListeners);
    }

    List<DrmCallback> getDrmCallbacks() {
        return Collections.unmodifiableList(sessionListeners);
    }

    List<MediaChunkListener> getBandwidthSampleListeners() {
        return Collections.unmodifiableList(bitrateListeners);
    }

    List<MetadataListener> getMetadataListeners() {
        return Collections.unmodifiableList(metadataListeners);
    }

    List<PlayerStateListener> getPlayerStateListeners() {
        return Collections.unmodifiableList(stateListeners);
    }

    List<PlayerEventListener> getPlayerEventListeners() {
        return Collections.unmodifiableList(playerListeners);
    }

    List<LoadEventListener> getLoadEventListeners() {
        return Collections.unmodifiableList(loadListeners);
    }

    List<TimelineListener> getTimelineListeners() {
        return Collections.unmodifiableList(timelineListeners);
    }

    List<MediaEventListener> getMediaEventListeners() {
        return Collections.unmodifiableList(qualityListeners);
    }

    List<TransferListener> getTransferListeners() {
        return Collections.unmodifiableList(transferListeners);
    }

    List<VideoListener> getVideoListeners() {
        return Collections.unmodifiableList(videoRendererListeners);
    }

    /**
     * Internal implementation to notify the listeners that the connectivity was gained
     */
    public void notifyConnectivityGained() {
        // With no player listeners the flag is not cleared, so a loss recorded earlier stays
        // recorded.
        if (playerListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            // From another thread only ConnectivityGainedNotifier is posted; the flag is left untouched
            // on this path.
            handler.post(new ConnectivityGainedNotifier(this));
        } else {
            // Do not notify if we have not previously lost the connection
            if (!connectivityLost) return;
            // Cleared before notifyError, so a re-entrant call from inside onError already sees
            // false and returns early.
            connectivityLost = false;
            // Routed through notifyError, so it is logged and traced against PlayerSDK.logLevelMin
            // like any other error before reaching onError.
            BranovexPlayerException e = new BranovexPlayerException(0, 21, "Connectivity gained", null);
            notifyError(e);
        }
    }

    /**
     * Internal implementation to notify the listeners that the connectivity was lost.
     */
    public void notifyConnectivityLost() {
        // With no player listeners the flag is not set, so a later gain will not be reported for
        // this loss.
        if (playerListeners.isEmpty()) return;

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            // From another thread only ConnectivityLostNotifier is posted; the flag is left untouched on
            // this path.
            handler.post(new ConnectivityLostNotifier(this));
        } else {
            // Notify only once until the connectivity is gained again
            if (connectivityLost) return;

            // On the handler thread, the sequence lost, lost, gained, gained reports only the
            // first loss and the first gain.
            connectivityLost = true;
            // Passes through notifyError, the same path as the gained report above.
            BranovexPlayerException e = new BranovexPlayerException(1, 20, "No Internet connectivity available", null);
            notifyError(e);
        }
    }
}
