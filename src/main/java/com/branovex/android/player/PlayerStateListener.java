package com.branovex.android.player;

/**
 * Listener that is notified when a player instance is destroyed or its playback released.
 */
public interface PlayerStateListener {
    /**
     * Called when the player instance is destroyed.
     *
     * @param player the player instance
     */
    void onPlayerDestroyed(PlayerController player);

    /**
     * Called when the playback of the player instance is released.
     *
     * @param player the player instance
     */
    void onPlayerReleased(PlayerController player);
}
