/*
 * Registers a DRM component that periodically compares the device clock with the stored license
 * expiry. The interval is given in seconds and defaults to five minutes.
 */
package com.branovex.sdk.drm;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;

public class DrmTimeCheckerPlugin extends PluginBase {
    private final int checkIntervalSeconds;

    public DrmTimeCheckerPlugin() {
        this(5 * 60);
    }

    public DrmTimeCheckerPlugin(int checkIntervalSeconds) {
        this.checkIntervalSeconds = checkIntervalSeconds;
    }

    @Override
    protected void onRegister() {

    }

    @Override
    public String getName() {
        return "DrmDeviceTimeCheckerPlugin";
    }

    @Override
    public void init(Context context) {
        // Seconds become milliseconds here; for example, the default of 300 gives 300000.
        PlayerSDK.registerDrmComponent(new TimeCheckComponent(checkIntervalSeconds * 1000));
    }
}
