/*
 * Wraps a StreamActionsDialog dismissal in a Runnable so it can be posted and run later.
 */
package com.branovex.playmaker.app.streamlist;

class DismissRunnable implements Runnable {
    final StreamActionsDialog dialog;

    DismissRunnable(StreamActionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
