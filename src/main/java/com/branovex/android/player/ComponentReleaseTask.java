/*
 * Wraps an ad progress tracker as a Runnable, so each run makes exactly one pollPosition call on
 * it and the call can be handed to whatever executes the task.
 */
package com.branovex.android.player;

class ComponentReleaseTask implements Runnable {
    final PlayerController.AdProgressTracker component;

    ComponentReleaseTask(PlayerController.AdProgressTracker component) {
        this.component = component;
    }

    @Override public void run() {
        component.pollPosition();
    }
}
