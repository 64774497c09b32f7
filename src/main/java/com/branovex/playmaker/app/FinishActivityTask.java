/*
 * Runnable that closes the held AddStreamActivity by calling finish when it runs.
 */
package com.branovex.playmaker.app;

class FinishActivityTask implements Runnable {
    final AddStreamActivity activity;

    FinishActivityTask(AddStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
