package com.branovex.android.player.controller;

import android.content.Context;
import android.os.Handler;

import com.branovex.android.player.AbrConfiguration;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;

/**
 * Owns one PlayerController slot. The state moves 0 to 1 in prepare, 1 or 3 to 2 in load, 2 to 3
 * in stop, and 3 to 0 in destroy. Any call made in another state does nothing.
 */
class ControllerHolder {

    /**
     * Bitmask of the settings that are carried over from one
     * PlayerController to the next.
     */
    int flags;
    /**
     * Object controlled by this ControllerHolder.
     */
    PlayerController controller;

    /**
     * MediaItemConfig used to start up the internal PlayerController.
     * Also used as a marker for availability, whenever this value is non-null,
     * it means the PlayerController is either preparing or has been prepared
     * already.
     */
    MediaItemConfig config;

    /**
     * Video quality taken over from the previous controller when it was
     * selected manually there. Applied by {@link HolderListener}.
     */
    VideoQuality videoQuality;

    AudioTrack audioTrack;
    SubtitleTrack subtitleTrack;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so a holder must be
     * created on a thread that has one.
     */
    private final Handler handler = new Handler();
    /**
     * Each holder has its own listener. swapWith moves it so it only listens to the controller
     * whose fields it reads.
     */
    private PlayerEventListener controllerListener = new HolderListener(this);
    private final Context context;

    final MultiControllerPlaylist.PlaylistListener listener;

    /**
     * Whether loaded players are muted instead of having auto play disabled.
     */
    private final boolean muted;

    /**
     * Current controller state: 0 no controller, 1 controller created,
     * 2 player opened, 3 player released.
     */
    private int state;

    ControllerHolder(Context context, MultiControllerPlaylist.PlaylistListener listener, boolean muted) {
        this.context = context;
        this.listener = listener;
        this.controller = null;
        this.config = null;
        this.videoQuality = null;
        this.audioTrack = null;
        this.subtitleTrack = null;
        this.muted = muted;
        this.state = 0;
    }

    void reportError(BranovexPlayerException cause) {
        if (listener != null) {
            handler.post(new ErrorRunnable(this, cause));
        }
    }

    /**
     * Creates a controller only from state 0. A holder that already has one keeps it.
     */
    void prepare() {
        if (state == 0) {
            controller = createController();
            state = 1;
            config = null;
            if (listener != null) {
                listener.onControllerCreated(controller);
            }
        }
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Any controller this holder had opened is released and destroyed first. Then the given one is
     * adopted with the given state.
     */
    void attach(PlayerController controller, int state) {
        destroy();
        this.controller = controller;
        this.state = state;
    }

    /**
     * Runs only in state 1 or 3, otherwise the config is not stored and nothing opens. A null
     * controllerForFlags means no settings are carried over and the volume stays as configured.
     */
    void load(MediaItemConfig config, PlayerController controllerForFlags) {
        if (state == 1 || state == 3) {
            this.config = config;
            MediaItemConfig.Builder configBuilder = new MediaItemConfig.Builder(config);
            if (controllerForFlags != null) {
                // Unmuted playlists force muted off and load paused, for startItem to start. Muted
                // playlists open at volume 0, and startItem raises the volume to 1 on switch.
                if (!muted) {
                    configBuilder.setMuted(false).setAutoPlay(false);
                } else {
                    configBuilder.setVolume(0f);
                }
                // 2: carry over a manually selected video quality
                if ((flags & 2) == 2
                        && controllerForFlags.getVideoQualityMode() == -2) {
                    // Selections are only recorded here. HolderListener applies them to this
                    // controller later.
                    videoQuality = controllerForFlags.getSelectedVideoQuality();
                }
                // 4: carry over the audio track
                if ((flags & 4) == 4) {
                    audioTrack = controllerForFlags.getSelectedAudioTrack();
                }
                // 8: carry over the subtitle track
                if ((flags & 8) == 8) {
                    subtitleTrack = controllerForFlags.getSelectedSubtitle();
                }
                // 1: start with the current bitrate estimate
                if ((flags & 1) == 1) {
                    long bitrateEstimate = controllerForFlags.getBitrateEstimate();
                    // An estimate of 0 or less leaves the ABR config untouched. An existing
                    // abrConfig is copied, so only its max initial bitrate is replaced.
                    if (bitrateEstimate > 0) {
                        AbrConfiguration.AbrConfigurationBuilder builder;
                        if (config.abrConfig == null) {
                            builder = new AbrConfiguration.AbrConfigurationBuilder();
                        } else {
                            builder = new AbrConfiguration.AbrConfigurationBuilder(config.abrConfig);
                        }
                        builder.setMaxInitialBitrate(bitrateEstimate);
                        configBuilder.setAbrConfig(builder.build());
                    }
                }
                // 0x10: carry over the trickplay settings
                if ((flags & 0x10) == 16) {
                    configBuilder.setTrickplayEnabled(controllerForFlags.isTrickplayEnabled());
                    configBuilder.setTrickplayConfig(controllerForFlags.getTrickplayConfig());
                }
            }
            config = configBuilder.build();
            if (listener != null) {
                // The value returned by resolveNext is ignored; the built config is what gets
                // opened.
                listener.resolveNext(config, controller);
            }
            // The listener is added before openPlayer so that no event from opening is missed.
            controller.addListener(controllerListener);
            controller.openPlayer(config);
            state = 2;
        }
    }

    protected PlayerController createController() {
        return new PlayerController(context);
    }

    /**
     * stop runs first so an open controller reaches state 3 and is destroyed. States 0 and 1 are
     * left as they are.
     */
    void destroy() {
        stop();
        if (state == 3) {
            if (listener != null) {
                listener.onControllerReleased(controller);
            }
            controller.destroy();
            state = 0;
            controller = null;
        }
    }

    PlayerController getController() {
        return controller;
    }

    /**
     * Only an open controller is stopped. Nulling config marks the holder as free for
     * ControllerPool.acquireFreeHolder and as not prepared for findHolder.
     */
    void stop() {
        if (state == 2) {
            if (listener != null) {
                listener.onControllerStopped(controller);
            }
            config = null;
            controller.removeListener(controllerListener);
            controller.releasePlayer();
            state = 3;
        }
    }

    /**
     * Swaps every per-item field but keeps the handler, context, listener, muted and
     * controllerListener in place. Listeners are removed before the swap and re-added only for
     * state 2.
     */
    void swapWith(ControllerHolder target) {
        // Remove listeners from the current PlayerControllers
        if (controller != null) {
            controller.removeListener(controllerListener);
        }
        if (target.controller != null) {
            target.controller.removeListener(target.controllerListener);
        }
        // Do the swapping
        PlayerController temp = controller;
        controller = target.controller;
        target.controller = temp;
        int hTemp = state;
        state = target.state;
        target.state = hTemp;
        MediaItemConfig config = this.config;
        this.config = target.config;
        target.config = config;
        VideoQuality quality = videoQuality;
        videoQuality = target.videoQuality;
        target.videoQuality = quality;
        AudioTrack audioTrack = this.audioTrack;
        this.audioTrack = target.audioTrack;
        target.audioTrack = audioTrack;
        SubtitleTrack subtitleTrack = this.subtitleTrack;
        this.subtitleTrack = target.subtitleTrack;
        target.subtitleTrack = subtitleTrack;
        int tempFlags = this.flags;
        this.flags = target.flags;
        target.flags = tempFlags;
        // Reattach the listener
        if (this.state == 2) {
            controller.addListener(controllerListener);
        }
        if (target.state == 2) {
            target.controller.addListener(target.controllerListener);
        }
    }

}
