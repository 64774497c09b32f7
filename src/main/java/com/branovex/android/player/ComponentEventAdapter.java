/*
 * Empty implementations of both player lifecycle callbacks, so a subclass overrides only the ones
 * it needs.
 */
package com.branovex.android.player;

public abstract class ComponentEventAdapter implements PlayerStateListener {
    @Override
    public void onPlayerDestroyed(PlayerController player) {

    }

    @Override
    public void onPlayerReleased(PlayerController player) {

    }
}
