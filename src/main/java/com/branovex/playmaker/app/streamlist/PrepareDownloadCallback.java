/*
 * Receives the result of preparing a download started by DownloadController.startDownload. Both
 * outcomes dismiss the progress dialog shown for the preparation. On success the Download goes to
 * the view captured when the download started. Errors are logged and then shown through the
 * controller, which skips the message if its view has since been collected.
 */
package com.branovex.playmaker.app.streamlist;

import android.app.ProgressDialog;
import android.util.Log;

import com.branovex.sdk.downloader.Download;
import com.branovex.sdk.downloader.DownloadRequest;

class PrepareDownloadCallback implements DownloadRequest.DownloadCallback {
    final DownloadController controller;
    final ProgressDialog progressDialog;
    final DownloadController.DownloadControllerView callbacks;

    PrepareDownloadCallback(DownloadController controller, ProgressDialog progressDialog, DownloadController.DownloadControllerView callbacks) {
        this.controller = controller;
        this.progressDialog = progressDialog;
        this.callbacks = callbacks;
    }

    @Override
    public void onSuccess(Download download) {
        progressDialog.dismiss();
        callbacks.onDownloadReady(download);
    }

    @Override
    public void onError(Exception err) {
        Log.e(DownloadController.TAG, "Error while preparing download: " + err.getMessage(), err);
        progressDialog.dismiss();
        controller.showMessage("Error while preparing download: " + err.getMessage());
    }
}
