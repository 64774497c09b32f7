/*
 * Builds the view components of every plugin registered with PlayerSDK, keyed by the plugin's
 * class, each time create is called. A component whose id class equals one already collected is
 * skipped. A plugin that throws or returns null is left out without stopping the others.
 */
package com.branovex.android.player;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerViewPlugin.PlayerViewComponent;
import com.branovex.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper that creates the {@link PlayerViewComponent}s of the registered player view plugins
 */
class PlayerViewComponentRegistry {

    /**
     * A HashMap, so iteration order does not follow plugin registration order; getComponents hands
     * out this same map rather than a copy.
     */
    private final Map<Class, PlayerViewComponent> componentsByClass;

    private PlayerViewComponentRegistry(Map<Class, PlayerViewComponent> components) {
        this.componentsByClass = components;
    }

    public static PlayerViewComponentRegistry create() {
        Map<Class, PlayerViewComponent> components = new HashMap<>();

        final String tag = "PlayerViewPluginProxy";
        for (PlayerViewPlugin playerViewPlugin : PlayerSDK.getPlayerViewPlugins()) {

            try {
                final PlayerViewComponent playerViewComponent = playerViewPlugin.createComponent();
                if (playerViewComponent != null) {
                    // Dupe check
                    boolean skip = false;
                    // A null id is never compared, so components without an id are always added.
                    final Class componentClass = playerViewComponent.id();
                    if (componentClass != null) {
                        for (PlayerViewComponent existing : components.values()) {
                            // Check id
                            final Class existingComponentClass = existing.id();
                            if (existingComponentClass != null && componentClass.equals(existingComponentClass)) {
                                Logger.debug(tag, "View Component with id " + componentClass.getSimpleName() + " already registered, skipping " + playerViewPlugin.toString());
                                skip = true;
                                break;
                            }
                        }
                    }
                    // Entries are keyed by plugin class, not by id, so a later plugin of the same
                    // class whose component passes the duplicate check replaces the earlier entry.
                    if (!skip) {
                        Logger.debug(tag, "Created Player View plugin " + playerViewPlugin);
                        // Append
                        components.put(playerViewPlugin.getClass(), playerViewComponent);
                    }
                }
            } catch (Exception ex) {
                // Catching per plugin keeps one failing plugin from aborting the loop over the
                // rest.
                Logger.error(tag, "Error while creating PlayerViewComponent from PlayerViewPlugin " + playerViewPlugin, ex);
            }
        }
        return new PlayerViewComponentRegistry(components);
    }

    public Map<Class, PlayerViewComponent> getComponents() {
        return componentsByClass;
    }
}
