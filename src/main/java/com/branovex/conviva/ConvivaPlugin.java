/*
 * Builds and registers the player plugin that attaches analytics to every player controller. When
 * init runs while enabled, it creates a ConvivaPluginFactory from the s and w instances returned
 * by the getters, then registers that factory with PlayerSDK. Both getters create their object on
 * the first call and return the cached object afterwards, so the factory gets the same instances
 * that later getter calls return.
 */
package com.branovex.conviva;

import android.content.Context;

import c.b.a.s;
import c.b.a.w;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.utils.Logger;

/**
 * setEnabled only matters before init runs. Once the factory is registered, the flag is
 * never read again.
 */
public class ConvivaPlugin extends PluginBase {

    private w metadata;
    private s settings;
    private boolean enabled = true;
    private final String apiKey;
    private ConvivaPluginFactory factory;

    public ConvivaPlugin(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void init(Context context) {

        if (!enabled) {
            return;
        }
        Logger.info("ConvivaPlugin", "Registered ConvivaPlugin");
        try {
            // A failure while building the settings or the factory is printed and not rethrown, so
            // init does not throw from this step.
            factory = new ConvivaPluginFactory(getSettings(), getMetadata());
        } catch (Exception e) {
            e.printStackTrace();
        }

        PlayerSDK.registerPlayerControllerPlugin(factory);
    }

    /**
     * Creates the s instance from apiKey on the first call and returns the cached one after that.
     * If the s constructor throws, nothing is cached, so the next call tries again.
     */
    public s getSettings() throws Exception {
        if (settings == null) {
            settings = new s(apiKey);
        }
        return settings;
    }

    public w getMetadata() {
        if (metadata == null) {
            metadata = new w();
        }
        return metadata;
    }


}
