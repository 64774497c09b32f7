/*
 * Runnable that asks the input method manager to show the keyboard for the activity's title field.
 */
package com.branovex.playmaker.app;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowSoftInputTask implements Runnable {
    final AddStreamActivity activity;

    ShowSoftInputTask(AddStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a soft request that the system may ignore, and the field generally
        // needs focus for it to take effect.
        mgr.showSoftInput(activity.titleField, InputMethodManager.SHOW_IMPLICIT);
    }
}
