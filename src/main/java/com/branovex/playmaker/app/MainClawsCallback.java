/*
 * Listener adapter bound to a MainActivity that overrides none of the adapter's callbacks.
 */
package com.branovex.playmaker.app;

import com.branovex.sdk.claws.ClawsListenerAdapter;

class MainClawsCallback extends ClawsListenerAdapter {
    final MainActivity activity;

    MainClawsCallback(MainActivity activity) {
        this.activity = activity;
    }

}
