/*
 * A progress bar driven by a bound player's playback state: it is shown while preparing, buffering
 * or idle and hidden while playing, paused or finished. The player is held weakly, and a
 * ProgressBarPlayerListener registered on it feeds state changes back into applyPlayerState. The
 * visible flag set through setVisible must also be true for the bar to appear.
 */
package com.branovex.sdk.playerui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;

import java.lang.ref.WeakReference;

public class PlayerControllerProgressBar extends ProgressBar {
    private PlayerEventListener playerListener = new ProgressBarPlayerListener(this);
    private WeakReference<PlayerController> player;
    /**
     * The caller's override, combined with every show decision in applyVisibility.
     */
    private boolean visible = true;

    public PlayerControllerProgressBar(Context context) {
        super(context);
    }

    public PlayerControllerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerControllerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerControllerProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    void applyPlayerState(PlayerController.PlaybackState state) {
        // States not listed leave the current visibility unchanged.
        switch (state) {
            case Preparing:
            case Buffering:
            case Idle:
                applyVisibility(true);
                break;
            case Finished:
            case Playing:
            case Pausing:
                applyVisibility(false);
                break;

        }
    }

    void applyVisibility(boolean show) {
        // GONE rather than INVISIBLE, so a hidden bar takes no layout space.
        setVisibility(visible && show ? VISIBLE : GONE);
    }

    public void unbindPlayer() {
        if (player != null) {
            if(player.get() != null) {
                player.get().removeListener(playerListener);
            }
            // Clearing the reference stops setVisible from reading the old player after unbinding.
            player.clear();
        }
    }

    public void bindPlayer(PlayerController player) {
        // Removes the listener from any previously bound player, so events from two players cannot
        // mix. The current state is then applied at once instead of waiting for the next change.
        unbindPlayer();
        this.player = new WeakReference<>(player);

        this.player.get().addListener(playerListener);
        applyPlayerState(player.getPlaybackState());
    }

    public void setVisible(boolean visible) {
        this.visible = visible;

        // Re-evaluates against the bound player's current state. With no player, or one already
        // collected, the flag is only stored and takes effect on the next update.
        if(player != null) {
            PlayerController playerController = player.get();
            if(playerController != null) {
                applyPlayerState(playerController.getPlaybackState());
            }
        }

    }
}
