/*
 * Click listener that starts AddStreamActivity from the held MainActivity, using an explicit
 * intent with no extras or flags.
 */
package com.branovex.playmaker.app;

import android.content.Intent;
import android.view.View;

class OpenAddStreamClickListener implements View.OnClickListener {
    final MainActivity activity;

    OpenAddStreamClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent addStreamIntent = new Intent(activity, AddStreamActivity.class);
        activity.startActivity(addStreamIntent);
    }
}
