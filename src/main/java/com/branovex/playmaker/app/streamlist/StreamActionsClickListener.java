/*
 * Click handler that launches the player for one asset from the actions dialog. A launch failure
 * is caught and its message shown on the dialog, and dialog.onPreparing() runs afterwards in both
 * cases.
 */
package com.branovex.playmaker.app.streamlist;

import android.app.Activity;
import android.view.View;

import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.data.Asset;

class StreamActionsClickListener implements View.OnClickListener {
    final StreamActionsDialog dialog;
    final Activity activity;
    final Asset asset;

    StreamActionsClickListener(StreamActionsDialog dialog, Activity activity, Asset asset) {
        this.dialog = dialog;
        this.activity = activity;
        this.asset = asset;
    }

    @Override
    public void onClick(View view) {
        try {
            PlayerLauncher.launch(activity, asset);
        } catch (Exception e) {
            dialog.showMessage(e.getMessage());
        }
        dialog.onPreparing();
    }
}
