/*
 * Keeps StreamsPresenter.downloadService pointing at the download service binder while the binding
 * is connected, and null otherwise.
 */
package com.branovex.playmaker.app.streamlist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.sdk.downloader.DownloadBinder;

class StreamsDownloadConnection implements ServiceConnection {
    final StreamsPresenter presenter;

    StreamsDownloadConnection(StreamsPresenter streamsPresenter) {
        this.presenter = streamsPresenter;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        presenter.downloadService = (DownloadBinder) service;
        Log.d(StreamsPresenter.TAG, "Download Service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Android calls this only when the service is lost unexpectedly, not after unbindService.
        presenter.downloadService = null;
        Log.d(StreamsPresenter.TAG, "Download Service disconnected");
    }
}
