package com.branovex.playmaker.app;

/**
 * Holds the main activity it was created for.
 */
class MainClawsCallback extends com.branovex.sdk.claws.ClawsListenerAdapter {
    final MainActivity activity;

    MainClawsCallback(MainActivity activity) {
        this.activity = activity;
    }

}
