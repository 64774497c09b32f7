/*
 * Defines how per-player view components are produced. createViewComponent returns a listener that
 * follows a controller through state restore, media configuration and destruction.
 * PlayerViewPluginListener combines that listener with the container callbacks, which create the
 * views with their positions inside the hosting view and report when those views are laid out and
 * the player is ready.
 */
package com.branovex.android.player;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

/**
 * A factory to create view components per player
 */
public interface PlayerViewFactory {

    /**
     * Creates a component for the given player that will listen to player events
     */
    PlayerViewListener createViewComponent(final PlayerController player);

    /**
     * Listener that is notified about the player and restoring of state
     */
    interface PlayerViewListener {

        /**
         * Called when the player is destroyed
         *
         * @param controller the player
         */
        void onPlayerDestroyed(PlayerController controller);

        /**
         * Called if player state needs to be restored
         *
         * @param controller the player
         * @param state recreate states
         */
        void onRestoreState(PlayerController controller, Bundle state);

        /**
         * Called when a new media is loaded into the player
         *
         * @param controller the player
         * @param config  the media that was loaded
         */
        void onPlaybackConfigured(PlayerController controller, MediaItemConfig config);

        /**
         * Each listener must supply a Class value alongside its callbacks.
         */
        Class id();
    }

    /**
     * Combines the listener with the view container callback
     */
    interface PlayerViewPluginListener extends PlayerViewListener, ViewContainerCallback {
    }

    /**
     * Interface used as a callback from the view that is hosting this plugin
     */
    interface ViewContainerCallback {
        /**
         * Creates the views of a component, returns the views to attach to the player
         *
         * @param container the hosting view
         * @return the views with their positions
         */
        Collection<Pair<Integer, View>> createViews(ViewGroup container);

        /**
         * Called when the parentView and its children views are ready and are a part of the layout
         */
        void onPlayerReady(PlayerController controller);
    }

}
