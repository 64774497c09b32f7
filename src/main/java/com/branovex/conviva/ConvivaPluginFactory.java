/*
 * Gives each player controller a new ConvivaSession. Every session it creates shares the s
 * settings and w metadata instances passed to this factory's constructor, and the controller
 * argument is not used.
 */
package com.branovex.conviva;

import c.b.a.s;
import c.b.a.w;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;

class ConvivaPluginFactory implements PlayerViewFactory {
    private s settings;
    private w metadata;

    ConvivaPluginFactory(s settings, w metadata) {
        this.settings = settings;
        this.metadata = metadata;
    }

    @Override
    public PlayerViewFactory.PlayerViewListener createViewComponent(PlayerController player) {
        return new ConvivaSession(metadata, settings);
    }
}
