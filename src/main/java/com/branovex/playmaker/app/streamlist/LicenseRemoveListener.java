package com.branovex.playmaker.app.streamlist;

import android.app.ProgressDialog;
import android.util.Log;

import com.branovex.android.player.Z;
import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Reports a license removal to the actions dialog. The progress dialog closes on the error
 * callback and in b(), which shows the removal message.
 */
class LicenseRemoveListener implements Z.b_2 {
    final StreamActionsDialog dialog;
    final ProgressDialog progressDialog;

    LicenseRemoveListener(StreamActionsDialog dialog, ProgressDialog progressDialog) {
        this.dialog = dialog;
        this.progressDialog = progressDialog;
    }

    @Override
    public void a() {

    }

    @Override
    public void a(BranovexPlayerException e) {
        // Logged under the dialog's tag, so both license listeners share one log tag.
        Log.e("StreamActionsDialog", "Error while fetching license: " + e.getMessage(), e);
        progressDialog.dismiss();
        dialog.showMessage(e.getMessage());
    }

    @Override
    public void b() {
        progressDialog.dismiss();
        dialog.showMessage("License removed");
    }
}
