/*
 * Registers under the name plugin_vr and records registration in a static flag.
 */
package com.branovex.sdk.threesixty;

import com.branovex.android.PluginBase;

public class VrPlugin extends PluginBase {
    static boolean sLoaded;

    @Override
    protected void onRegister() {
        sLoaded = true;
    }

    @Override
    public String getName() {
        return "plugin_vr";
    }
}
