package com.branovex.android.player;

/**
 * A {@link PlayerStateListener} under the name plug-ins register it by; it is added to and removed
 * from the controller like any state listener.
 */
public interface PlayerControllerListener extends PlayerStateListener {
}
