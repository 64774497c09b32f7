/*
 * Keeps MainActivity.downloadManager in step with the bound service. It is set to the service's
 * binder on connect and cleared to null on disconnect.
 */
package com.branovex.playmaker.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.branovex.sdk.downloader.DownloadBinder;

class MainServiceConnection implements ServiceConnection {
    final MainActivity activity;

    MainServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the bound service to return a DownloadBinder; any other binder type
        // throws ClassCastException here.
        activity.downloadManager = (DownloadBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.downloadManager = null;
    }
}
