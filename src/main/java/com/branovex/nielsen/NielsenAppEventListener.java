/*
 * Receives application events from the Nielsen AppSdk created in NielsenSessionAdapter and logs
 * each event's time, code and message at info level.
 */
package com.branovex.nielsen;

import app.pendinguploads.SdkOptions;

import com.branovex.utils.Logger;

class NielsenAppEventListener implements SdkOptions {
    final NielsenPlugin.NielsenSessionAdapter sessionAdapter;

    NielsenAppEventListener(NielsenPlugin.NielsenSessionAdapter sessionAdapter) {
        this.sessionAdapter = sessionAdapter;
    }

    @Override
    public void onAppSdkEvent(long time, int code, String message) {
        Logger.i("NielsenPlugin", "Nielsen Application event at " + time + ":  [" + code + "] " + message);
    }
}
