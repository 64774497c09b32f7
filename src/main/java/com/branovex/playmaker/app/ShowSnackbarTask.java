/*
 * Runnable that shows the message in a long Snackbar anchored on the activity's content root.
 */
package com.branovex.playmaker.app;

import com.google.android.material.snackbar.Snackbar;

class ShowSnackbarTask implements Runnable {
    final AddStreamActivity activity;
    final String message;

    ShowSnackbarTask(AddStreamActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // android.R.id.content is the activity's content frame, from which Snackbar finds a
        // suitable parent to attach to.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}
