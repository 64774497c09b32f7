/*
 * Registers a NielsenPluginFactory with the player SDK at init and supplies one Nielsen AppSdk
 * session, created on first request, to the components. The configuration is a JSON object with
 * appid, appname and sfcode, either passed in directly or built from those three strings.
 */
package com.branovex.nielsen;

import android.content.Context;

import app.pendinguploads.AppSdk;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenPlugin extends PluginBase {
    private final JSONObject config;
    private boolean enabled = true;
    private NielsenPluginFactory handler;
    private NielsenApi.NielsenTracker session;

    public NielsenPlugin(JSONObject config) {
        this.config = config;
    }

    public NielsenPlugin(String appId, String appName, String sfCode) {
        this(createConfig(appId, appName, sfCode));
    }

    /**
     * A JSONException is logged, and the object is returned with the keys put so far.
     */
    private static JSONObject createConfig(String appId, String appName, String sfCode) {
        JSONObject config = new JSONObject();
        try {
            config.put("appid", appId);
            config.put("appname", appName);
            config.put("sfcode", sfCode);
        } catch (JSONException e) {
            Logger.error("NielsenPlugin", "Error while creating Nielsen Configuration: " + e.getMessage(), e);
        }
        return config;
    }

    /**
     * Before init there is no factory, so the flag is only stored and is applied when init creates
     * the factory; afterwards it is forwarded at once.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        NielsenPluginFactory factory = this.handler;
        if (factory != null) {
            factory.setEnabled(enabled);
        }
    }

    @Override
    protected void init(Context context) {
        Logger.info("NielsenPlugin", "Initialized Nielsen Plugin");
        this.handler = new NielsenPluginFactory(this);
        this.handler.setEnabled(this.enabled);
        PlayerSDK.registerPlayerControllerPlugin(this.handler);
    }

    /**
     * The first call creates the session from the stored config; later calls return that same
     * instance.
     */
    public NielsenApi.NielsenTracker getSession() {
        Logger.debug("NielsenPlugin", "Using Nielsen AppSdk");
        if (this.session == null) {
            this.session = new NielsenSessionAdapter(PlayerSDK.getContext(), this.config);
        }
        return this.session;
    }

    /**
     * Forwards each tracker call to the AppSdk; updatePlayhead maps to setPlayheadPosition with
     * the position passed unchanged.
     */
    static class NielsenSessionAdapter implements NielsenApi.NielsenTracker {
        private AppSdk appSdk;

        private NielsenSessionAdapter(Context context, JSONObject config) {
            this.appSdk = new AppSdk(PlayerSDK.getContext(), config, new NielsenAppEventListener(this));
        }

        @Override
        public void end() {
            this.appSdk.end();
        }

        @Override
        public void loadMetadata(JSONObject metadata) {
            this.appSdk.loadMetadata(metadata);
        }

        @Override
        public void play(JSONObject metadata) {
            this.appSdk.play(metadata);
        }

        @Override
        public void stop() {
            this.appSdk.stop();
        }

        @Override
        public void updatePlayhead(long position) {
            this.appSdk.setPlayheadPosition(position);
        }
    }
}
