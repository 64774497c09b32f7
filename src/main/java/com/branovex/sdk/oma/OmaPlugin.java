/*
 * Plugs OMA DRM playback into the player SDK. Registration hands the SDK a renderer component, the
 * OMA scheme, a native library name and a user-agent entry. For each track the SDK asks about, a
 * provider decides from the DRM configuration whether OMA handles audio or video, then builds a
 * VideoRenderer or an OmaMediaAudioTrackRenderer. A DrmToday configuration also creates one
 * OmaDrmSessionManager, which the provider passes to every later renderer it builds. Capability
 * queries build the same renderers with no session manager, handler or event forwarder.
 */
package com.branovex.sdk.oma;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.AudioCapabilitiesHolder;
import com.branovex.android.player.AudioEventForwarder;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlayerComponent;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PreferredDecoderSelector;
import com.branovex.android.player.VideoEventForwarder;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.io.File;

public class OmaPlugin extends PluginBase {

    private static final String TAG = "n";
    /**
     * Decides support for audio and video tracks that arrive with no DRM configuration at all.
     */
    private final boolean defaultSupport;

    /**
     * Static, so one value is shared by every plugin instance. The default is 5000 ms, and the
     * package-private setters below write the same field.
     */
    public static int connectTimeout = 5 * 1000;
    public static int readTimeout = 5 * 1000;

    /**
     * Creates a new oma plugin.
     *
     * @param defaultSupport <code>true</code> if audio and video tracks without a DRM configuration should be handled by this plugin
     */
    public OmaPlugin(boolean defaultSupport) {
        this.defaultSupport = defaultSupport;
    }

    static void setConnectTimeout(int connectTimeout) {
        OmaPlugin.connectTimeout = connectTimeout;
    }

    static void setReadTimeout(int readTimeout) {
        OmaPlugin.readTimeout = readTimeout;
    }

    public static void clearDrmCache() {
        // Builds a session manager with a null configuration and a null controller only to call
        // clearCache on it.
        new OmaDrmSessionManager(null, null).clearCache();
    }

    static String getStorageDirectory() {
        // Prefers the app's external files directory and falls back to the internal one. Null is
        // returned only when both are unavailable. The context comes from PlayerSDK, so the SDK
        // must already hold one.
        File file = PlayerSDK.getContext().getExternalFilesDir(null);
        if (file == null) {
            file = PlayerSDK.getContext().getFilesDir();
            if(file == null) {
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onRegister() {
        PlayerSDK.registerRenderer(new OmaRendererFactory());
        PlayerSDK.addListener(DrmScheme.Oma);
        NativeLibraryLoader.registerLibrary("omaplugin");
        UserAgent.register("Oma", "Universal");
        Logger.info(TAG, "Registered OMA Plugin version 4.2.35-SNAPSHOT with keys for: Universal");
    }

    /**
     * Inner, not static, so the providers it creates can read defaultSupport. Each createFactory
     * call returns a fresh provider with its own session manager field.
     */
    private class OmaRendererFactory implements PlayerComponent {

        @Override
        public ComponentFactory createFactory() {
            return new OmaRendererProvider();
        }

        class OmaRendererProvider implements ComponentFactory {
            /**
             * Created on the first createRenderer call that carries a DrmTodayConfiguration and
             * reused afterwards, even if later configurations differ. With any other configuration
             * it stays null and renderers receive null.
             */
            private OmaDrmSessionManager drmSessionManager;

            private BaseRenderer createVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, OmaDrmSessionManager drmSessionManager, DrmConfiguration drmConfiguration, Handler mainHandler, VideoEventForwarder videoEventForwarder) {

                // The boolean argument is false only when a DRM configuration exists and is
                // disabled. It is true when there is no configuration.
                return new VideoRenderer(
                        context,
                        mediaCodecSelector,
                        1,
                        5000L,
                        drmSessionManager,
                        drmConfiguration == null || drmConfiguration.enabled,
                        mainHandler,
                        videoEventForwarder,
                        50
                );
            }

            private BaseRenderer createAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector, OmaDrmSessionManager drmSessionManager, DrmConfiguration drmConfiguration, Handler mainHandler, AudioEventForwarder audioEventForwarder) {
                // Audio capabilities come from the shared AudioCapabilitiesHolder for this
                // context, and output goes to the music stream.
                return new OmaMediaAudioTrackRenderer(
                        mediaCodecSelector,
                        drmSessionManager,
                        drmConfiguration == null || drmConfiguration.enabled,
                        mainHandler,
                        audioEventForwarder,
                        AudioCapabilitiesHolder.getInstance(context).getCapabilities(),
                        AudioManager.STREAM_MUSIC
                );
            }

            @Override
            public RendererResult createRenderer(TrackType type, PlayerController playerController, DrmConfiguration drmConfiguration) throws BranovexPlayerException {

                // Unsupported track types yield null, leaving the track to other components.
                if (supportsTrackType(type, drmConfiguration)) {
                    if(drmSessionManager == null) {
                        // Only DrmToday configurations create a session manager.
                        if(drmConfiguration != null && drmConfiguration instanceof DrmTodayConfiguration) {
                            drmSessionManager = new OmaDrmSessionManager((DrmTodayConfiguration) drmConfiguration, playerController);
                        }
                    }
                    switch (type) {
                        case Audio:
                            // Each renderer gets a new event forwarder wrapping the controller's
                            // dispatcher. The second RendererResult argument is left null.
                            return new RendererResult(
                                createAudioRenderer(
                                        playerController.getContext(),
                                        playerController.getMediaCodecSelector(),
                                        drmSessionManager,
                                        drmConfiguration,
                                        playerController.getMainHandler(),
                                        new AudioEventForwarder(playerController.getEventDispatcher())
                                ),
                                null
                            );
                        case Video:
                            return new RendererResult(
                                createVideoRenderer(
                                        playerController.getContext(),
                                        playerController.getMediaCodecSelector(),
                                        drmSessionManager,
                                        drmConfiguration,
                                        playerController.getMainHandler(),
                                        new VideoEventForwarder(playerController.getEventDispatcher())
                                ),
                                null
                            );
                    }
                }
                return null;
            }

            @Override
            public RendererCapabilities createCapabilities(Context context, TrackType type, DrmConfiguration drmConfiguration) {
                // Renderers built here only answer capability queries. They get a fresh
                // PreferredDecoderSelector and no session manager, handler or event forwarder.
                if (supportsTrackType(type, drmConfiguration)) {
                    switch (type) {
                        case Audio:
                            return createAudioRenderer(
                                    context,
                                    new PreferredDecoderSelector(),
                                    null,
                                    drmConfiguration,
                                    null,
                                    null
                            );
                        case Video:
                            return createVideoRenderer(
                                    context,
                                    new PreferredDecoderSelector(),
                                    null,
                                    drmConfiguration,
                                    null,
                                    null
                            );
                    }
                }
                return null;
            }

            @Override
            public boolean isSurfaceRequired() {
                // Always true, for every track this provider handles.
                return true;
            }

            @Override
            public boolean supportsTrackType(TrackType type, DrmConfiguration drmConfiguration) {
                // Audio is matched against fallbackScheme and video against drmScheme. For
                // example, drmScheme Oma with a different fallbackScheme gives video support but
                // not audio. Without a configuration, defaultSupport decides, and every other
                // track type is refused.
                if (type == TrackType.Audio || type == TrackType.Video) {
                    if (drmConfiguration != null) {
                        if (type == TrackType.Audio) {
                            return drmConfiguration.fallbackScheme == DrmScheme.Oma;
                        } else {
                            return drmConfiguration.drmScheme == DrmScheme.Oma;
                        }
                    }
                    return defaultSupport;
                }
                return false;
            }
        }
    }
}
