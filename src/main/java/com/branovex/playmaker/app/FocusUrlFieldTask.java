/*
 * Runnable that gives the activity's title field input focus.
 */
package com.branovex.playmaker.app;

class FocusUrlFieldTask implements Runnable {

    final AddStreamActivity activity;

    FocusUrlFieldTask(AddStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Without this, requestFocus fails while the device is in touch mode.
        activity.titleField.setFocusableInTouchMode(true);
        activity.titleField.requestFocus();
    }
}
