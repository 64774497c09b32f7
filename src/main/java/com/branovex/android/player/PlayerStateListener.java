package com.branovex.android.player;

/**
 * Listener that is notified when a player instance gets attached or detached.
 */
public interface PlayerStateListener {
    /**
     * Called when the player instance is attached.
     *
     * @param player the player instance
     */
    void onPlayerAttached(PlayerController player);

    /**
     * Called when the player instance is detached.
     *
     * @param player the player instance
     */
    void onPlayerDetached(PlayerController player);
}
