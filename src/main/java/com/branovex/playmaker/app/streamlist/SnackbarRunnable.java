/*
 * Shows a long Snackbar with the given message on the fragment's list view;
 * StreamsFragment.showMessage posts it through runOnUiThread.
 */
package com.branovex.playmaker.app.streamlist;

import com.google.android.material.snackbar.Snackbar;

class SnackbarRunnable implements Runnable {
    final StreamsFragment fragment;
    final String message;

    SnackbarRunnable(StreamsFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        Snackbar.make(fragment.recyclerView, this.message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }
}
