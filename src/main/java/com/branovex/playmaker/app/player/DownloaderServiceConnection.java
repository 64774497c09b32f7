/*
 * Keeps the activity's playbackService field in step with the bound downloader service. The field
 * is set to the binder on connect and cleared to null on disconnect.
 */
package com.branovex.playmaker.app.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.branovex.sdk.downloader.DownloadBinder;

class DownloaderServiceConnection implements ServiceConnection {
    final PlayerActivity activity;

    DownloaderServiceConnection(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.playbackService = (DownloadBinder)service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After a disconnect, code reading playbackService must expect null.
        activity.playbackService = null;
    }
}
