/*
 * Player view factory that hands out NielsenComponent listeners bound to one NielsenPlugin,
 * switched on and off by a flag its owner sets.
 */
package com.branovex.nielsen;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;

/**
 * Produces no component until setEnabled(true), since enabled starts false. Each enabled call
 * creates a new component on the host's session.
 */
class NielsenPluginFactory implements PlayerViewFactory {

    private final NielsenPlugin pluginHost;
    private boolean enabled;

    NielsenPluginFactory(NielsenPlugin pluginHost) {
        this.pluginHost = pluginHost;
    }

    @Override
    public PlayerViewListener createViewComponent(PlayerController controller) {
        // The controller is not passed on: every component gets only pluginHost, and a disabled
        // factory returns null.
        return !this.enabled ? null : new NielsenComponent(this.pluginHost);
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    @Override
    public String toString() {
        return "Nielsen-Plugin";
    }

}
