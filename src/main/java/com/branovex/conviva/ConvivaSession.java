/*
 * Links one player to an analytics session. startSession builds a j_2 tracker from device and
 * platform providers and wraps it in a k client. It then gets a state manager from that client,
 * opens a session with content metadata taken from the player and AnalyticsMeta, and attaches
 * listeners to the player. The listeners and the seek, ad and error callbacks pass playback state,
 * bitrate, frame rate, duration and errors to the state manager or the client. Each of them first
 * checks for null, so calls made after teardown do nothing. stop closes the session, then releases
 * the state manager and the client, and finally detaches the listeners; a Finished playback state
 * calls stop itself. Because teardown clears the client, a later startSession can start over.
 */
package com.branovex.conviva;

import android.content.Context;
import android.os.Bundle;

import c.b.a.b.j_2;
import c.b.a.k;
import c.b.a.s;
import c.b.a.t;
import c.b.a.u;
import c.b.a.v;
import c.b.a.w;
import c.b.d.a.i_2;

import com.branovex.analytics.AnalyticsMeta;
import com.branovex.analytics.AnalyticsPlugin;
import com.branovex.tracing.Tracer;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.LoadEventListener;
import com.branovex.android.player.MediaChunkListener;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.MediaLoadEventAdapter;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.Format;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ConvivaSession implements AnalyticsPlugin {

    // -2 marks that no session is open
    private int sessionId = -2;
    /**
     * A new tracker is built for each accepted startSession, and it is also passed into the v
     * factory that the client is built from.
     */
    private j_2 tracker;
    /**
     * A non-null client means a start was accepted; startSession returns early while it is set,
     * and the ad and error entry points check it before sending.
     */
    private k client;
    private PlayerController player;
    private PlayerListener playerListener;
    private FormatListener formatListener;
    /**
     * Set only by onAdBreakStarted, and only for positions 0 to 2; onAdBreakFinished clears it.
     * While it is non-null, player errors go through reportError instead of the state manager.
     */
    private k.b_2 adPosition;
    private final w metadataFactory;
    private final s settings;
    /**
     * Kept so that the duration and frame rate handlers can change it in place and resend it;
     * releaseClient clears it.
     */
    private t contentMetadata;
    /**
     * Null until createStateManager succeeds, and null again after releaseStateManager; every
     * playback and seek callback returns early while it is null.
     */
    private c.b.a.a.k stateManager;

    ConvivaSession(w metadataFactory, s settings) {
        this.metadataFactory = metadataFactory;
        this.settings = settings;
    }

    /**
     * Gives the state manager playhead figures in milliseconds from the current player: a returns
     * the buffered position and b returns the current position. Both return -1 once
     * detachListeners has cleared the player.
     */
    private class MetricsProvider implements c.b.a.a.a_2 {

        @Override
        public int a() {
            if (player != null) {
                // The int cast holds buffered positions up to about 24.8 days in milliseconds.
                return (int) TimeUnit.MICROSECONDS.toMillis(player.getBufferedPositionUs());
            }
            return -1;
        }

        @Override
        public long b() {
            if (player != null) {
                return TimeUnit.MICROSECONDS.toMillis(player.getPositionUs());
            }
            return -1;
        }
    }

    /**
     * Asks the client for its state manager. If one comes back, it passes the SDK version, the SDK
     * name string and a MetricsProvider to it before returning it. A u exception is logged and
     * gives null, which startSession treats as a failure.
     */
    private c.b.a.a.k createStateManager(k client) {
        c.b.a.a.k stateManager = null;
        try {
            stateManager = client.b();
            if (stateManager != null) {
                stateManager.b(PlayerSDK.getVersion());
                stateManager.a("BranoVex-SDK");
                stateManager.a(new MetricsProvider());
            }
        } catch (u e) {
            Logger.error("ConvivaSession", "Unable to create player state manager: " + e.getMessage());
        }

        return stateManager;
    }

    /**
     * Wraps the tracker and the metadata factory in a v instance, then builds a new k from the
     * settings and that v. Each call creates a separate client.
     */
    private k createClient(j_2 tracker, w metadataFactory, s settings) {
        v sessionFactory = new v(tracker, metadataFactory);
        k client = new k(settings, sessionFactory);
        return client;
    }

    /**
     * Drops negative totals, and drops every call made without a state manager. The total is
     * divided by 1000 with integer truncation, so 2,499,999 is sent as 2499; a total of 0 is still
     * sent.
     */
    private void updateBitrate(int total) {
        if (this.stateManager == null || total < 0) {
            return;
        }
        try {
            // We always need to report kbps!
            this.stateManager.a(total / 1000);
        } catch (Exception e) {
            Logger.error("ConvivaSession", "Unable to update bitrate: " + e.getMessage());
        }
    }

    /**
     * Fills a new t from the AnalyticsMeta and the player. Duration uses the player value in whole
     * seconds and falls back to durationSeconds when that value is zero or less. For example,
     * 59,999,999 µs truncates to 59 s, while 900,000 µs truncates to 0 and so uses the fallback.
     * The bundle's extra field must be non-null, because getBundle is called on it directly.
     */
    private t buildContentMetadata(PlayerController player, AnalyticsMeta bundle) {
        // This nested Bundle is optional; when it is absent, d and f stay null and the custom map
        // is empty.
        Bundle extras = bundle.extra.getBundle("EXTRA_CONVIVA_TOKEN");
        t data = new t();
        data.a = bundle.assetName;
        data.e = bundle.viewerId;
        int duration = (int) TimeUnit.MICROSECONDS.toSeconds(player.getContentDurationUs());
        if (duration > 0) {
            data.i = duration; // In sec
        } else {
            data.i = bundle.durationSeconds;
        }
        data.g = player.getContentUrl();
        data.h = bundle.live ? t.a_2.LIVE : t.a_2.VOD;
        data.d = extras != null ? extras.getString("defaultResource", null) : null;
        data.f = extras != null ? extras.getString("applicationName", null) : null;
        VideoQuality quality = player.getSelectedVideoQuality();
        if (quality != null) {
            data.j = (int) quality.getFrameRate();
        }
        // This fallback also covers a selected quality whose frame rate truncates to 0, such as
        // 0.5 fps; with no extras the value becomes -1.
        if (data.j <= 0) {
            data.j = extras != null ? extras.getInt("encodedFrameRate", -1) : -1;
        }
        // Each other extras entry with a non-null value is copied into the custom map in its
        // toString form. The three keys already read above are skipped.
        Map<String, String> custom = new HashMap<>();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                if (!key.equals("applicationName") && !key.equals("defaultResource") && !key.equals("encodedFrameRate")) {
                    Object value = extras.get(key);
                    if (value != null) {
                        custom.put(key, value.toString());
                    }
                }
            }
        }
        data.b = custom;
        return data;
    }

    @Override
    public void startSession(PlayerController player, AnalyticsMeta bundle) {
        if (client != null) {
            return;
        }
        Context context = player.getContext();

        try {
            // Any exception here is logged and sent to Tracer, and the method returns before
            // player or client is set.
            tracker = new j_2(
                    new c.b.d.a.h_2(),
                    new i_2(),
                    new c.b.d.a.b_2(),
                    new c.b.d.a.e_2(context),
                    new DeviceMetadata(context),
                    new c.b.d.a.c_2(),
                    new c.b.d.a.a_2(context)
            );
        } catch (Exception e) {
            Logger.error("TAG", "Unable to initialize Conviva plugin:" + e.getMessage(), e);
            Tracer.logException(new Exception("Unable to initialize Conviva plugin", e));
            return;
        }

        this.player = player;

        client = createClient(tracker, metadataFactory, settings);
        stateManager = createStateManager(client);
        // Releasing the client sets client back to null, so a later startSession can try again.
        if (stateManager == null) {
            releaseClient();
            return;
        }
        try {
            contentMetadata = buildContentMetadata(player, bundle);
            // If client.a returns -2, the id stays at the no-session marker and stateManager is
            // not passed to client.a; the rest of the start still runs.
            this.sessionId = client.a(contentMetadata);
            if (this.sessionId != -2) {
                client.a(sessionId, stateManager);
            }
        } catch (u e) {
            Logger.error("ConvivaSession", "Unable to create session: " + e.getMessage(), e);
            releaseStateManager();
            releaseClient();
            return;
        }

        try {
            // The first state sent is BUFFERING; if this fails, the error is only logged and the
            // start continues.
            stateManager.c(c.b.a.a.k.a_2.BUFFERING);
        } catch (u e) {
            Logger.error("ConvivaSession", "Error while reporting initial state: " + e.getMessage());
        }

        AudioTrack audioTrack = player.getSelectedAudioTrack();
        VideoQuality videoTrack = player.getSelectedVideoQuality();
        // Adds up the bitrates of the selected audio and video tracks when at least one is
        // selected. For example, 128,000 plus 2,000,000 is reported as 2128.
        if (audioTrack != null || videoTrack != null) {
            int bitrate = 0;
            if (audioTrack != null) {
                bitrate += audioTrack.getBitrate();
            }
            if (videoTrack != null) {
                bitrate += videoTrack.getBitrate();
            }
            updateBitrate(bitrate);
        }

        playerListener = new PlayerListener();
        formatListener = new FormatListener();
        player.addListener(playerListener);
        // The same FormatListener is registered under both listener types, so detachListeners must
        // remove it with the same two casts.
        player.addListener((LoadEventListener) formatListener);
        player.addListener((MediaChunkListener) formatListener);
    }

    @Override
    public void onPlayerDestroyed(PlayerController player) {

    }

    @Override
    public void onPlaybackConfigured(PlayerController player, MediaItemConfig config) {

    }

    @Override
    public void onSeekStarted(long timeUs) {
        if (stateManager == null) {
            return;
        }
        try {
            stateManager.b((int) TimeUnit.MICROSECONDS.toMillis(timeUs));
        } catch (Exception e) {
            Logger.error("ConvivaSession", "Error while seek start: " + e.getMessage(), e);
        }
    }

    @Override
    public void onSeekCompleted() {
        if (stateManager == null) {
            return;
        }
        try {
            stateManager.l();
        } catch (Exception e) {
            Logger.error("ConvivaSession", "Error while seek end: " + e.getMessage(), e);
        }

    }

    @Override
    public void onRestoreState(PlayerController player, Bundle bundle) {

    }

    @Override
    public void start() {

    }

    @Override
    public void onAdBreakStarted(int adSourceType, int adObjectType, int adPosition) {
        if (client == null) {
            Logger.warn("ConvivaSession", "Client is not initialized! Can not send ad start event!");
            return;
        }
        k.c_2 adType = adSourceType == 0 ? k.c_2.CONTENT : k.c_2.SEPARATE;
        k.a_2 adFormat = adObjectType == 0 ? k.a_2.CONTENT : k.a_2.SEPARATE;
        // Any position other than 0, 1 or 2 clears adPosition and sends nothing, so the matching
        // onAdBreakFinished then does nothing.
        this.adPosition = null;
        if (adPosition == 0) {
            this.adPosition = k.b_2.PREROLL;
        } else if (adPosition == 1) {
            this.adPosition = k.b_2.MIDROLL;
        } else if (adPosition == 2) {
            this.adPosition = k.b_2.POSTROLL;
        } else {
            return;
        }
        try {
            client.c(sessionId);
            client.a(sessionId, adType, adFormat, this.adPosition);
        } catch (u e) {
            Logger.error("ConvivaSession", "Unable to send ad start event: " + e.getMessage(), e);
        }
    }

    @Override
    public void onAdBreakFinished() {
        k client = this.client;
        if (client == null) {
            Logger.warn("ConvivaSession", "Client is not initialized! Can not send ad start event!");
            return;
        }
        // Acts only after onAdBreakStarted accepted its position. adPosition is cleared even
        // when the calls fail, so repeated calls do nothing.
        if (adPosition != null) {
            try {
                // Calls client.a for the session, then passes stateManager to client.a again, the
                // same call startSession makes after opening the session.
                client.a(sessionId);
                client.a(sessionId, stateManager);
            } catch (u e) {
                Logger.error("ConvivaSession", "Unable to send ad end event: " + e.getMessage(), e);
            }
            adPosition = null;
        }
    }

    /**
     * Severity 2 maps to FATAL and any other value maps to WARNING. When both prefix and message
     * are present they are joined with a space, so ("Ad", "timeout") becomes "Ad timeout". When
     * only one of them is set, that one is sent by itself.
     */
    public void reportError(String prefix, String message, int severity) {
        if (client == null) {
            Logger.warn("ConvivaSession", "Client is not initialized! Can not send error!");
            return;
        }
        k.e_2 level = k.e_2.WARNING;
        // Severity 2 is fatal
        if (severity == 2) {
            level = k.e_2.FATAL;
        }
        if (prefix != null && message != null) {
            message = prefix + " " + message;
        }
        try {
            client.a(sessionId, (message == null && prefix != null) ? prefix : message, level);
        } catch (Exception e) {
            Logger.error("ConvivaSession", "Unable to send error event: " + e.getMessage(), e);
        }
    }

    /**
     * Acts only when there is a client and an open session. The finally block resets the id to -2
     * even if client.b throws, so the same id is not closed twice.
     */
    private void cleanupSession() {
        if (client == null) {
            return;
        }
        if (sessionId != -2) {
            try {
                client.b(sessionId);
            } catch (Exception e) {
                Logger.error("ConvivaSession", "Error while cleaning up session: " + e.getMessage());
            } finally {
                sessionId = -2;
            }
        }
    }

    /**
     * client and contentMetadata are cleared in finally, so even when client.d throws, the object
     * is ready for a new startSession.
     */
    private void releaseClient() {
        if (this.client == null) {
            return;
        }
        try {
            this.client.d();
        } catch (Exception e) {
            Logger.error("ConvivaSession", "Failed to release client");
        } finally {
            this.client = null;
            contentMetadata = null;
        }
    }

    /**
     * Removes the listeners from the stored player and then drops every reference to it; a
     * repeated call returns at the first check.
     */
    private void detachListeners() {
        if (player == null) {
            return;
        }
        if (playerListener != null) {
            player.removeListener(playerListener);
        }
        if (formatListener != null) {
            player.removeListener((LoadEventListener) formatListener);
            player.removeListener((MediaChunkListener) formatListener);
        }
        playerListener = null;
        formatListener = null;
        player = null;
    }

    /**
     * stateManager is set to null in finally whatever j does, so every callback that checks it
     * does nothing afterwards.
     */
    private void releaseStateManager() {
        if (stateManager == null) {
            return;
        }
        try {
            stateManager.j();
        } catch (Exception e) {
            Logger.error("ConvivaSession", "Failed to release state manager");
        } finally {
            stateManager = null;
        }
    }

    @Override
    public void stop() {
        cleanupSession();
        releaseStateManager();
        releaseClient();
        detachListeners();
    }

    @Override
    public Class id() {
        return ConvivaSession.class;
    }

    /**
     * Turns player playback events into state manager calls, and does nothing while no state
     * manager exists.
     */
    private class PlayerListener extends PlaybackEventAdapter {

        @Override
        public void onDurationChanged(long durationUs) {
            if (stateManager == null) {
                return;
            }
            try {
                if (contentMetadata != null) {
                    // Reports only when the whole-second value changes, so a duration change under one
                    // second sends nothing.
                    int seconds = (int) TimeUnit.MICROSECONDS.toSeconds(durationUs);
                    if (seconds != contentMetadata.i) {
                        contentMetadata.i = seconds;
                        stateManager.a(contentMetadata);
                    }
                }
            } catch (Exception e) {
                Logger.error("ConvivaSession", "Error while updating player content metadata: " + e.getMessage(), e);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlayerController.PlaybackState playbackState) {
            if (stateManager == null) {
                return;
            }
            try {
                switch (playbackState) {
                    case Preparing:
                        // Refresh the content duration once it is known
                        if (contentMetadata != null && player != null) {
                            // Here the duration is read again from the player instead of an event
                            // value, and it is resent only when its whole-second value changes.
                            int currentDuration = (int) TimeUnit.MICROSECONDS.toSeconds(player.getContentDurationUs());
                            if (currentDuration != contentMetadata.i) {
                                contentMetadata.i = currentDuration;
                                stateManager.a(contentMetadata);
                            }
                        }
                        break;
                    case Playing:
                        stateManager.c(c.b.a.a.k.a_2.PLAYING);
                        break;
                    case Buffering:
                        stateManager.c(c.b.a.a.k.a_2.BUFFERING);
                        break;
                    case Pausing:
                        stateManager.c(c.b.a.a.k.a_2.PAUSED);
                        break;

                    case Idle:
                        stateManager.c(c.b.a.a.k.a_2.STOPPED);
                        break;
                    case Finished:
                        // Report the stop before the session is released
                        stateManager.c(c.b.a.a.k.a_2.STOPPED);
                        // Calling stop from inside this callback also removes this listener from
                        // the player and sets stateManager to null.
                        ConvivaSession.this.stop();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error("ConvivaSession", "Error while updating player state: " + e.getMessage(), e);
            }

        }

        @Override
        public void onError(BranovexPlayerException error) {
            if (stateManager == null) {
                return;
            }
            try {
                if (adPosition == null) {
                    if (error.getSeverity() == 2) {
                        stateManager.a(BranovexPlayerException.typeString(error.getType()), k.e_2.FATAL);
                        stateManager.c(c.b.a.a.k.a_2.STOPPED);
                    } else {
                        stateManager.a(BranovexPlayerException.typeString(error.getType()), k.e_2.WARNING);
                    }
                } else {
                    reportError(null, error.getMessage(), error.getSeverity());
                }
            } catch (Exception e) {
                Logger.error("ConvivaSession", "Error while posting Exception: " + e.getMessage(), e);
            }
        }

    }

    /**
     * The method called decides which bitrate is stored: onFormatChunk stores audio and
     * onFormatChunkWithData stores video.
     */
    private class FormatListener extends MediaLoadEventAdapter implements MediaChunkListener {

        /**
         * Last bitrate seen by onFormatChunkWithData; it stays 0 until that method first runs.
         */
        private int videoBitrate;
        private int audioBitrate;
        /**
         * Last frame rate sent; starting at -1 means the first positive rate always counts as a
         * change.
         */
        private float frameRate = -1;

        /**
         * When the player has both a selected audio track and a track list, nothing is sent until
         * both stored bitrates are positive. Otherwise the positive ones are added and sent, so
         * audio 96,000 alone gives 96, and a sum of 0 sends nothing.
         */
        private void reportBitrate() {
            if (player == null) {
                return;
            }
            AudioTrack audioTrack = player.getSelectedAudioTrack();
            VideoTrack videoTrack = player.getTrackList();
            if (audioTrack != null && videoTrack != null && (videoBitrate <= 0 || audioBitrate <= 0)) {
                // We need bitrate informations for both tracks before we can report the bitrate!
                return;
            }
            int bitrate = 0;
            if (videoBitrate > 0) {
                bitrate += videoBitrate;
            }
            if (audioBitrate > 0) {
                bitrate += audioBitrate;
            }
            if (bitrate > 0) {
                updateBitrate(bitrate);
            }
        }

        /**
         * Sends only positive rates that differ from the last one, storing the truncated value in
         * contentMetadata.j, so 29.97 becomes 29. The rate is remembered even when contentMetadata
         * is null, so the same rate is not retried later.
         */
        private void reportFrameRate(Format format) {
            if (stateManager == null) {
                return;
            }
            float fps = format.frameRate;
            if (fps > 0 && fps != frameRate) {
                try {
                    frameRate = fps;
                    if (contentMetadata != null) {
                        contentMetadata.j = (int) frameRate;
                        stateManager.a(contentMetadata);
                    }
                } catch (Exception e) {
                    Logger.error("ConvivaSession", "Error while setting encoded framerate: " + e.getMessage(), e);
                }
            }
        }

        @Override
        public void onFormatChunk(Format format, int trackSelectionReason, long mediaStartTimeMs) {
            audioBitrate = format.bitrate;
            reportBitrate();
        }

        @Override
        public void onFormatChunkWithData(Format format, int trackSelectionReason, long mediaStartTimeMs, VideoQuality quality) {
            // The bitrate is reported before the frame rate, and the quality argument is not used.
            videoBitrate = format.bitrate;
            reportBitrate();
            reportFrameRate(format);
        }
    }
}
