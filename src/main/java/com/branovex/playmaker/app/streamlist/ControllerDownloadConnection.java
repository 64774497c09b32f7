/*
 * Stores the download service binder on a DownloadController when the binding connects and clears
 * it when the service disconnects; DownloadController.startDownload checks this field for null
 * before using it.
 */
package com.branovex.playmaker.app.streamlist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.sdk.downloader.DownloadBinder;

class ControllerDownloadConnection implements ServiceConnection {
    final DownloadController controller;

    ControllerDownloadConnection(DownloadController controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        controller.downloadService = (DownloadBinder) service;
        Log.d(DownloadController.TAG, "Download cmsService connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // From here on, startDownload only logs an error until the service reconnects.
        controller.downloadService = null;
        Log.d(DownloadController.TAG, "Download Service disconnected");
    }
}
