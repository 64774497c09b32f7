/*
 * Gives SDK plug-ins a shared base with two lifecycle hooks that run in a fixed order:
 * registration first, then start-up with a Context. Because both hooks are empty and the name is
 * null, a subclass overrides only what it needs.
 */
package com.branovex.android;

import android.content.Context;

/**
 * Base of every SDK plug-in. A plug-in is handed to {@link PlayerSDK#registerPlugin(PluginBase)},
 * which calls {@link #onRegister()} at once; once the SDK has finished its start-up it calls
 * {@link #init(Context)} on every registered plug-in. Both hooks do nothing unless overridden.
 */
public abstract class PluginBase {

    /**
     * Called when the plug-in is registered, typically to register its components with the SDK.
     */
    protected void onRegister() {
    }

    /**
     * Called on the main thread after the SDK start-up finished.
     *
     * @param context the application context
     */
    protected void init(Context context) {
    }

    /**
     * The name the plug-in is reported under, or null when it is not reported.
     */
    public String getName() {
        return null;
    }
}
