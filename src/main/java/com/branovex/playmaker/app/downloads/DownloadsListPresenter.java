/*
 * Keeps a downloads screen in step with DownloadService. register binds to the service and
 * subscribes to local download broadcasts, and unregister undoes both. The binder arrives through
 * DownloadServiceConnection and stays null until then, so loading and the pause, resume, delete
 * and retry actions do nothing before the connection. Each broadcast reloads the whole list from
 * the binder and then posts a message that names the asset, found in the local database by
 * download id. The view is held weakly, so once it has been collected, updates become no-ops.
 */
package com.branovex.playmaker.app.downloads;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.Asset_Table;
import com.branovex.sdk.downloader.DownloadService;
import com.branovex.sdk.downloader.Download;
import com.branovex.sdk.downloader.DownloadBinder;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DownloadsListPresenter {
    private final static String TAG = "DownloadsListPresenter";

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; every caller checks it for
     * null before use.
     */
    private DownloadBinder service;
    private final ServiceConnection serviceConnection = new DownloadServiceConnection();
    private final DownloadStatusReceiver statusReceiver = new DownloadStatusReceiver();
    private WeakReference<DownloadsListView> viewRef;

    public DownloadsListPresenter(DownloadsListView downloadsActivity) {
        viewRef = new WeakReference<>(downloadsActivity);
    }

    /**
     * Turns a download id into an asset name by parsing the id as a number and matching it against
     * Asset ids. For "42" with a stored asset 42, the asset's name comes back. With no such asset,
     * "42" itself comes back. A null id, or a non-numeric one such as "abc", gives "[empty]".
     */
    private String getAssetName(String downloadId) {
        try {
            // Look up the asset whose id matches the download id
            Long assetId = null;
            if (downloadId != null) {
                assetId = Long.valueOf(downloadId);
            }
            if (assetId != null) {
                Asset asset = SQLite.select().from(Asset.class).where(Asset_Table.id.eq(assetId)).querySingle();
                if (asset != null) {
                    downloadId = asset.name;
                }
            } else {
                downloadId = "[empty]";
            }
        } catch (NumberFormatException nf) {
            Log.e(TAG, "Invalid download Id: " + nf.getMessage());
            downloadId = "[empty]";
        }
        return downloadId;
    }

    /**
     * Needs both a live view and a bound service, or it returns without showing anything. A failed
     * fetch reaches the view as an error message instead of a list.
     */
    private void loadDownloads() {
        DownloadsListView view = viewRef.get();
        if (view != null && service != null) {
            try {
                view.showDownloads(service.getDownloads());
            } catch (IOException e) {
                Log.e(TAG, "Error while fetching downloads: " + e.getMessage(), e);
                showMessage(e.getMessage(), true);
            }
        }
    }

    final void showMessage(String message, boolean error) {
        // Drops the message once the view has been collected.
        if (viewRef.get() != null) {
            viewRef.get().showMessage(message, error);
        }
    }

    public void register(Context context) {
        // This local Intent shadows the binder field. BIND_AUTO_CREATE starts the service if it is
        // not already running.
        Intent service = new Intent(context, DownloadService.class);
        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        // The receiver hears only the ten actions added below. progress is among them but has no
        // case in onReceive, so it only refreshes the list.
        IntentFilter filter = new IntentFilter();
        filter.addCategory("com.branovex.intent.downloads");

        filter.addAction("com.branovex.downloads.action.error");
        filter.addAction("com.branovex.downloads.action.stopped");
        filter.addAction("com.branovex.downloads.action.created");
        filter.addAction("com.branovex.downloads.action.started");
        filter.addAction("com.branovex.downloads.action.deleted");
        filter.addAction("com.branovex.downloads.action.completed");
        filter.addAction("com.branovex.downloads.action.no.pending");
        filter.addAction("com.branovex.downloads.action.storage_ok");
        filter.addAction("com.branovex.downloads.action.storage_low");
        filter.addAction("com.branovex.downloads.action.progress");

        // Registers the receiver with the app-local broadcast manager. unregister must pass this
        // same receiver instance to remove it.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, filter);
    }

    public void unregister(Context context) {
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            // There can be an exception, which we don't care about,
            // if the service was not bound.
        }
        // Runs even when unbinding threw, so the receiver is removed either way.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
    }

    void deleteDownload(Download download) {
        // Forwards only the download id; with no binder the request is dropped.
        if (service != null) {
            service.deleteDownload(download.getDownloadId());
        }
    }

    void pauseDownload(Download download) {
        if (service != null) {
            service.pauseDownload(download.getDownloadId());
        }
    }

    void resumeDownload(Download download) {
        if (service != null) {
            service.resumeDownload(download.getDownloadId());
        }
    }

    void retryDownload(Download download) {
        if (service != null) {
            // Calls the static configureDownload with a LicenseCallback holding this presenter. The
            // service check only gates the call.
            DownloadBinder.configureDownload(download, null, new LicenseCallback(this));
        }
    }

    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list reloads on every matching broadcast before the switch picks a message, so
            // actions without a case still refresh the screen.
            String downloadId = intent.getStringExtra("com.branovex.intent.download_id");
            Log.d(TAG, "Message: " + intent.getAction() + ", download Id: " + downloadId);
            loadDownloads();
            switch (intent.getAction()) {
                case "com.branovex.downloads.action.stopped":
                    showMessage("Download " + getAssetName(downloadId) + " stopped", false);
                    break;
                case "com.branovex.downloads.action.created":
                    showMessage("Download " + getAssetName(downloadId) + " created", false);
                    break;
                case "com.branovex.downloads.action.started":
                    showMessage("Download " + getAssetName(downloadId) + " started", false);
                    break;
                case "com.branovex.downloads.action.deleted":
                    showMessage("Download " + getAssetName(downloadId) + " deleted", false);
                    break;
                case "com.branovex.downloads.action.completed":
                    showMessage("Download " + getAssetName(downloadId) + " completed", false);
                    break;
                case "com.branovex.downloads.action.no.pending":
                    showMessage("No more active downloads", false);
                    break;
                case "com.branovex.downloads.action.storage_low":
                    showMessage("Storage is low, stopped", false);
                    break;
                case "com.branovex.downloads.action.storage_ok":
                    showMessage("Storage is ok", false);
                    break;
                case "com.branovex.downloads.action.error":
                    // The error text comes from its own extra; a missing extra appears as "null"
                    // in the message.
                    showMessage("Download Error: " + intent.getStringExtra("com.branovex.intent.error"), false);
                    break;
            }
        }
    }

    private class DownloadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Download service connected");
            // The binder returned by DownloadService must be a DownloadBinder, or this cast throws. Loading
            // right away fills the list without waiting for a broadcast.
            DownloadsListPresenter.this.service = (DownloadBinder) service;
            loadDownloads();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Download Service disconnected");
            // With the binder cleared, list loads and user actions do nothing until the service
            // connects again.
            DownloadsListPresenter.this.service = null;
        }
    }
}
