/*
 * Runnable that hides the soft keyboard for the AddStreamActivity's window.
 */
package com.branovex.playmaker.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class HideSoftInputTask implements Runnable {
    final AddStreamActivity activity;

    HideSoftInputTask(AddStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Every view in a window carries the same window token, so the decor view's root is used
        // rather than whichever field had focus.
        View view = activity.getWindow().getDecorView().getRootView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
