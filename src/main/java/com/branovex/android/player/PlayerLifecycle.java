/*
 * Ties a player to its host activity. start keeps the screen on; release saves the player state
 * and the ad and fallback handlers before destroying the controller; resume puts those handlers
 * back and reopens the saved state. The released flag makes release act only once per start or
 * resume, and setOwnedByService sets the same flag so a service can keep the player alive. A
 * listener, if set, is told at each step.
 */
package com.branovex.android.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.branovex.android.analytics.AdsHandler;
import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.utils.Logger;

/**
 * Helps maintaining the player lifecycle and take care of setting the right states
 */
public class PlayerLifecycle {

    private final PlayerViewHolder playerView;
    private PlayerLifecycleListener listener;


    /**
     * The state saved on release
     */
    private Bundle savedState;
    /**
     * True after release or while a service owns the player; start and resume clear it, so the
     * next release runs again.
     */
    private boolean released;

    /**
     * Handlers that must be reapplied
     */
    private SourceErrorFactory sessionState;
    private AdsHandler mediaSession;

    /**
     * The subtitle style that must be reapplied
     */
    SubtitleStyle subtitles;


    public PlayerLifecycle(PlayerViewHolder playerView) {
        if (playerView == null) throw new NullPointerException("NULL player view not permitted!");
        this.playerView = playerView;
    }

    /**
     * Keeps the screen on if we are in the player
     *
     * @param activity the activity hosting the player
     */
    private void keepScreenOn(Activity activity) {
        // The flag stays on the window; nothing in this class clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Saves the player state
     */
    private PlayerController savePlayerState() {
        Logger.info("PlayerLifecycle", "Saving player state");

        Bundle state = new Bundle();

        PlayerController player = playerView.getPlayerController();
        // savedState changes only when saveState reports success, so a failed save leaves the
        // previous value in place.
        if (player.saveState(state)) {
            this.savedState = state;
        }

        // store the subtitle style to reapply it on resume
        subtitles = player.getSubtitleStyle();

        return player;
    }

    /**
     * Calls the {@link #release(boolean)} method and destroys all player references
     */
    void destroy() {
        // release(false) saves state and destroys the controller unless release already ran; the
        // ad handler is then released for good, unlike a plain release that keeps it for resume.
        release(false);
        if(mediaSession != null) mediaSession.release();
        mediaSession = null;
        if(listener != null) listener.clear();
    }

    /**
     * Keeps the screen on and notifies the listener.
     */
    public void start(Activity activity) {
        Logger.info("PlayerLifecycle", "Start");
        released = false;
        keepScreenOn(activity);
        if(listener != null) listener.onStart();
    }

    /**
     * Null is allowed; every call site checks the listener before using it.
     */
    public void setListener(PlayerLifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * While the service owns the player, this lifecycle counts as released, so release and destroy
     * leave the player to the service until ownership is handed back.
     */
    public void setOwnedByService(boolean ownedByService) {
        released = ownedByService;
    }

    /**
     * Unless background playback is enabled, saves the player state, destroys the player and
     * keeps its handlers to be reapplied on resume.
     */
    public void release(boolean backgroundPlaybackEnabled) {
        // Repeated calls, or calls while a service owns the player, do nothing.
        if (released) return;

        Logger.info("PlayerLifecycle", "Release [background playback: " + backgroundPlaybackEnabled + "]");

        released = true;
        if (!backgroundPlaybackEnabled) {
            savePlayerState();
            // keep the handlers to reapply them on resume
            mediaSession = playerView.getPlayerController().getAdController();
            sessionState = playerView.getPlayerController().getFallbackResolver();
            // The handlers are read just before destroy so they survive it and can be set back on
            // resume.
            playerView.getPlayerController().destroy();
        } else {
            // With background playback the player keeps running, so any older saved state is
            // dropped and resume will not reopen it.
            savedState = null;
        }

        if(listener != null) { listener.onActiveChanged(backgroundPlaybackEnabled); }
    }

    /**
     * Must be called once the activity is resumed. Reapplies the handlers and the state
     * saved in {@link #release(boolean)}.
     */
    public void resume() {
        Logger.info("PlayerLifecycle", "Resume");
        released = false;
        // Nothing is restored unless an earlier non-background release saved state.
        if (savedState != null) {
            final PlayerController player = playerView.getPlayerController();
            // restore the ad controller
            player.setAdController(mediaSession);
            player.setFallbackResolver(sessionState);

            // check that the video renderers are not disabled (as while PlayerService holds the player)
            if (!player.isVideoRenderersDisabled()) {
                // those are always reset, so we need to reapply the state
                player.setSubtitleStyle(subtitles);
                // Reopen failures are logged, not thrown, and savedState is cleared either way.
                // When the video renderers are disabled, this branch is skipped and savedState is
                // kept, so a later resume can still reopen it.
                try {
                    player.reopen(savedState);
                } catch (Exception e) {
                    Logger.error("PlayerLifecycle", "Unable to resume playback: " + e.getMessage(), e);
                } finally {
                    savedState = null;
                }
            }

            // The listener is told even when reopen failed or was skipped.
            if(listener != null) listener.onControllerAttached(player);
        }
    }

    /**
     * Each callback matches one method: clear from destroy, onStart from start, onActiveChanged
     * from release with the background flag, and onControllerAttached from resume only when saved
     * state existed.
     */
    public interface PlayerLifecycleListener {

        /**
         * Called on destroy of the holder
         */
        void clear();

        /**
         * Called when started the activity.
         */
        void onStart();

        /**
         * Called when releasing the current holder
         */
        void onActiveChanged(boolean background);

        /**
         * Called when resuming the activity with a saved state.
         */
        void onControllerAttached(PlayerController playerController);

    }
}
