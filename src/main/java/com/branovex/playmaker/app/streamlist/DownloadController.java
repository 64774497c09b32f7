/*
 * Starts downloads of an asset through the bound download service and relays CMS data updates to a
 * weakly held view. bindServices binds both the CMS and download services, and the connection
 * objects fill in cmsService and downloadService once each binding connects. startDownload
 * therefore has to wait until the download binding has connected; before that it only logs an
 * error. Preparation results arrive at a PrepareDownloadCallback, which closes the progress dialog
 * and reports to the view. unbindServices removes the listener and releases only the bindings
 * whose fields are still set.
 */
package com.branovex.playmaker.app.streamlist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.sdk.downloader.Download;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadService;

import java.lang.ref.WeakReference;

public class DownloadController {

    public static final String TAG = "com.branovex.playmaker.app.streamlist.r";

    /**
     * Binding onto the CMS service
     */
    private final ServiceConnection cmsConnection = new ControllerCmsConnection(this);

    /**
     * CMS listener;
     */
    final CmsService.Listener cmsListener = new StreamUpdateListener(this);

    /**
     * Binding onto the download service
     */
    private final ServiceConnection downloadConnection = new ControllerDownloadConnection(this);


    /**
     * Held weakly so the controller does not keep the view alive; every view call checks get() for
     * null first.
     */
    final WeakReference<DownloadControllerView> viewRef;

    /**
     * Set and cleared by ControllerDownloadConnection; it stays null until the binding connects.
     */
    DownloadBinder downloadService;

    CmsService.Local cmsService;

    public DownloadController(DownloadControllerView view) {
        this(null, view);
    }

    /**
     * A cmsService passed here is used until the CMS binding sets or clears the field; the
     * one-argument constructor starts it as null.
     */
    public DownloadController(CmsService.Local cmsService, DownloadControllerView view) {
        this.cmsService = cmsService;
        this.viewRef = new WeakReference<>(view);
    }

    final void notifyViewUpdated() {
        if (viewRef.get() != null) {
            viewRef.get().onPreparing();
        }
    }

    void showMessage(String msg) {
        if (viewRef.get() != null) {
            viewRef.get().showMessage(msg);
        }
    }

    public void bindServices(Context context) {
        context.bindService(new Intent(context, CmsService.class), cmsConnection, Context.BIND_AUTO_CREATE);
        context.bindService(new Intent(context, DownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
    }

    public void startDownload(Context context, Asset asset) {
        if (downloadService != null) {

            Intent intent = PlayerLauncher.createIntent(context, asset);
            Bundle bundle = intent.getExtras();

            // If the view has already been collected, no progress dialog is shown and no download
            // is started.
            DownloadControllerView callback = viewRef.get();
            if (callback != null) {
                callback.onPreparing();
                final ProgressDialog progressDialog = callback.showProgressDialog("Prepare Download", "Loading Manifest and preparing download.");
                downloadService.startDownloader(context, bundle, new PrepareDownloadCallback(this, progressDialog, callback));
            }
        } else {
            Log.e(TAG, "Download cmsService not connected");
        }
    }

    /**
     * Each unbind is guarded by its field being non-null, so a binding that never connected, or
     * was lost, is not unbound. Any exception from unbinding is swallowed.
     */
    public void unbindServices(Context context) {
        try {
            if (cmsService != null) {
                cmsService.removeListener(cmsListener);
                context.unbindService(cmsConnection);
            }
            if (downloadService != null) {
                context.unbindService(downloadConnection);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public interface DownloadControllerView {

        ProgressDialog showProgressDialog(String title, String message);

        void onPreparing();

        void onDownloadReady(Download download);

        void showMessage(String msg);
    }

}
