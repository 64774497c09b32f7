/*
 * Builds ExoPlayer media-codec renderers for video and audio tracks; subclasses decide which track
 * types are supported and which DRM session manager to use. createRenderer wires each renderer to
 * the player's context, codec selector, main handler and event dispatcher, and reads feed
 * alignment and blank-buffer settings from the player's current item config. createCapabilities
 * builds the same renderer types with no handler, listener or player and with a DRM session
 * manager that acquires no sessions, so those renderers only answer capability queries. Both paths
 * return null when the track type is unsupported or is neither Video nor Audio.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

abstract class BaseRendererFactory implements PlayerComponent.ComponentFactory {

    /**
     * Reached from createRenderer only after supportsTrackType returned true, once per renderer;
     * throwing here aborts creation of that renderer.
     */
    protected abstract DrmSessionManager createDrmSessionManager(PlayerController player, DrmConfiguration configuration, PlayerComponent.TrackType tt) throws BranovexPlayerException;

    @Override
    public PlayerComponent.RendererResult createRenderer(PlayerComponent.TrackType tt,
                                                         PlayerController player,
                                                         DrmConfiguration drmConfiguration) throws BranovexPlayerException {

        // The subclass DRM hook is skipped entirely for rejected track types, so an unsupported
        // track costs no DRM setup and simply yields null.
        if (supportsTrackType(tt, drmConfiguration)) {

            DrmSessionManager sessionManager = createDrmSessionManager(player, drmConfiguration, tt);
            switch (tt) {

                case Video:
                    // Event forwarders are created per renderer and wrap the player's shared event
                    // dispatcher, so video and audio events both end up there.
                    return new PlayerComponent.RendererResult(
                            createVideoRenderer(
                                    player.getContext(),
                                    player.getMediaCodecSelector(),
                                    sessionManager,
                                    drmConfiguration,
                                    player.getMainHandler(),
                                    new VideoEventForwarder(player.getEventDispatcher()),
                                    player
                            ),
                            null
                    );
                case Audio:
                    return new PlayerComponent.RendererResult(
                            createAudioRenderer(
                                    player.getContext(),
                                    player.getMediaCodecSelector(),
                                    sessionManager,
                                    drmConfiguration,
                                    player.getMainHandler(),
                                    new AudioEventForwarder(player.getEventDispatcher()),
                                    player
                            ),
                            null
                    );
            }
        }
        return null;
    }

    @Override
    public RendererCapabilities createCapabilities(Context context, PlayerComponent.TrackType trackType, DrmConfiguration drmConfiguration) {
        if (supportsTrackType(trackType, drmConfiguration)) {
            switch (trackType) {
                case Video:
                    // With a null handler, listener and player, no renderer events are delivered,
                    // and createVideoRenderer falls back to its defaults: feed yielding on and no
                    // blank buffers on stop.
                    return createVideoRenderer(
                            context, new PreferredDecoderSelector(),
                            new NoOpDrmSessionManager(), drmConfiguration, null, null, null);
                case Audio:
                    // Same idea for audio: feed yielding stays at its default of true because no
                    // player config is available.
                    return createAudioRenderer(
                            context, new PreferredDecoderSelector(),
                            new NoOpDrmSessionManager(), drmConfiguration, null, null, null);
            }
        }
        return null;
    }

    /**
     * Feed yielding defaults to true and is overridden only when the player, its current config
     * and that config's buffer configuration are all non-null. The boolean constructor argument is
     * true for a null DrmConfiguration, otherwise it takes configuration.enabled.
     */
    private BaseRenderer createAudioRenderer(Context context, MediaCodecSelector selector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, DrmConfiguration configuration, Handler handler, AudioRendererEventListener listener, PlayerController player) {
        boolean feedAlignedWithVideo = true;
        if (player != null) {
            // The config is read once, at creation, and the renderer keeps the value it was built
            // with.
            MediaItemConfig config = player.buildCurrentConfig();
            if (config != null && config.bufferConfiguration != null) {
                feedAlignedWithVideo = config.bufferConfiguration.audioFeedAlignedWithVideo;
            }
        }
        MediaCodecAudioRenderer audioRenderer = new MediaCodecAudioRenderer(
                context,
                selector,
                drmSessionManager,
                configuration == null ? true : configuration.enabled,
                handler,
                listener,
                AudioCapabilitiesHolder.getInstance(context).getCapabilities()
        );
        // Applies the alignment flag read above, or true when no buffer configuration was
        // available.
        audioRenderer.experimental_setFeedYieldEnabled(feedAlignedWithVideo);
        return audioRenderer;
    }

    private BaseRenderer createVideoRenderer(Context context, MediaCodecSelector selector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, DrmConfiguration configuration, Handler handler, VideoRendererEventListener listener, PlayerController player) {
        // Fixed values for every video renderer, not taken from the item config.
        long allowedJoiningTimeMs = 5000;
        int maxDroppedFramesToNotify = 50;

        boolean feedAlignedWithAudio = true;
        boolean pushBlankBuffersOnStop = false;
        if (player != null) {
            MediaItemConfig config = player.buildCurrentConfig();
            if (config != null) {
                // pushBlankBuffers is read whenever a config exists, even without a buffer
                // configuration; the alignment flag additionally needs bufferConfiguration.
                pushBlankBuffersOnStop = config.pushBlankBuffers;

                if (config.bufferConfiguration != null) {
                    feedAlignedWithAudio = config.bufferConfiguration.videoFeedAlignedWithAudio;
                }

            }
        }
        // Unlike the audio path, the custom video renderer also receives the blank-buffer flag,
        // which stays false without a player or config.
        MediaCodecRenderer videoRenderer = new ReferenceFrameVideoRenderer(
                context,
                selector,
                allowedJoiningTimeMs,
                drmSessionManager,
                configuration == null ? true : configuration.enabled,
                handler,
                listener,
                maxDroppedFramesToNotify,
                pushBlankBuffersOnStop);
        videoRenderer.experimental_setFeedYieldEnabled(feedAlignedWithAudio);
        return videoRenderer;
    }

    /**
     * Fails when the device API level is below min; for example, min 21 on an API 19 device throws
     * error codes 2 and 12 with the message "Expected Android API 21 but found 19".
     */
    void checkApiLevel(int min) throws BranovexPlayerException {
        if (Build.VERSION.SDK_INT < min) {
            throw new BranovexPlayerException(2, 12, "Expected Android API " + min + " but found " + Build.VERSION.SDK_INT, null);
        }
    }


    @Override
    public abstract boolean supportsTrackType(PlayerComponent.TrackType tt, DrmConfiguration drmConfiguration);


    /**
     * DRM session manager with no sessions: both acquire methods return null, prepare and release
     * do nothing, and no crypto type is reported. It is only instantiated by createCapabilities.
     */
    private class NoOpDrmSessionManager implements DrmSessionManager<FrameworkMediaCrypto> {

        @Override
        public DrmSession<FrameworkMediaCrypto> acquirePlaceholderSession(Looper playbackLooper, int trackType) {
            return null;
        }

        @Override
        public DrmSession<FrameworkMediaCrypto> acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
            return null;
        }

        @Override
        public boolean canAcquireSession(DrmInitData drmInitData) {
            // Accepts any DrmInitData without inspecting it, so this manager never reports a
            // session as unavailable.
            return true;
        }

        @Override
        public void prepare() {

        }

        @Override
        public void release() {

        }

        @Override
        public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(DrmInitData drmInitData) {
            return null;
        }
    }
}
