package com.branovex.android.player;

import android.view.ViewGroup;

/**
 * Holds a player view and its controller. Call prepareView before showing it and releaseView when
 * destroying it.
 */
public interface PlayerViewHolder  {
    /**
     * Call this before showing the player view
     */
    void prepareView();

    /**
     * Call this when destroying the view
     */
    void releaseView();

    /**
     * Returns the Player Controller if available
     *
     * @return the {@link PlayerController} depending on the view state
     */
    PlayerController getPlayerControllerOrNull();

    /**
     * @return the lifecycle delegate
     */
    PlayerLifecycle getLifecycleDelegate();

    /**
     * Counterpart of getPlayerControllerOrNull.
     */
    PlayerController getPlayerController();

    void setPlayerController(PlayerController playerController);

    void setScalingMode(int scalingMode);

    int getScalingMode();

    void setVisible(boolean visible);

    // Our view
    ViewGroup getRootView();

}
