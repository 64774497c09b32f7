/*
 * When run, shows a short Toast with the message, using the dialog's activity as the context.
 */
package com.branovex.playmaker.app.streamlist;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final StreamActionsDialog dialog;
    final String message;

    ToastRunnable(StreamActionsDialog dialog, String message) {
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(dialog.activity, message, Toast.LENGTH_SHORT).show();
    }
}
