package com.branovex.playmaker.app.streamlist;

import android.app.ProgressDialog;
import android.util.Log;

import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Reports a license removal to the actions dialog. The progress dialog closes on the error
 * callback and in onLicenseRemoved(), which shows the removal message.
 */
class LicenseRemoveListener implements DrmLicenseLoader.LicenseLoaderListener {
    final StreamActionsDialog dialog;
    final ProgressDialog progressDialog;

    LicenseRemoveListener(StreamActionsDialog dialog, ProgressDialog progressDialog) {
        this.dialog = dialog;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onLicenseLoaded() {

    }

    @Override
    public void onLicenseError(BranovexPlayerException e) {
        // Logged under the dialog's tag, so both license listeners share one log tag.
        Log.e("StreamActionsDialog", "Error while fetching license: " + e.getMessage(), e);
        progressDialog.dismiss();
        dialog.showMessage(e.getMessage());
    }

    @Override
    public void onLicenseRemoved() {
        progressDialog.dismiss();
        dialog.showMessage("License removed");
    }
}
