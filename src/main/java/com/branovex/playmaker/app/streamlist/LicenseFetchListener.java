/*
 * Reports the outcome of a DRM license fetch to a StreamActionsDialog. On success or error it
 * dismisses the progress dialog and shows a message on the dialog; on error that message is the
 * exception's own. A removal callback does nothing here.
 */
package com.branovex.playmaker.app.streamlist;

import android.app.ProgressDialog;
import android.util.Log;

import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.android.player.exceptions.BranovexPlayerException;

class LicenseFetchListener implements DrmLicenseLoader.LicenseLoaderListener {
    final StreamActionsDialog dialog;
    final ProgressDialog progressDialog;

    LicenseFetchListener(StreamActionsDialog dialog, ProgressDialog progressDialog) {
        this.dialog = dialog;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onLicenseLoaded() {
        progressDialog.dismiss();
        dialog.showMessage("License fetched");
    }

    @Override
    public void onLicenseError(BranovexPlayerException e) {
        // The full exception goes to the log, while the user sees only its message.
        Log.e("StreamActionsDialog", "Error while fetching license: " + e.getMessage(), e);
        progressDialog.dismiss();
        dialog.showMessage(e.getMessage());
    }

    @Override
    public void onLicenseRemoved() {

    }
}
