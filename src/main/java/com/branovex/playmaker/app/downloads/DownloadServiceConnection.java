package com.branovex.playmaker.app.downloads;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.sdk.downloader.DownloadBinder;

/**
 * Hands the download service binder to the dialog. downloadService is null before connecting and
 * after a lost connection, so users must check it.
 */
class DownloadServiceConnection implements ServiceConnection {
  final DownloadTrackSelectionDialog dialog;

  DownloadServiceConnection(DownloadTrackSelectionDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * The cast fails if the bound service's binder is not a DownloadBinder.
   */
  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    // Keep the binder of the download service
    dialog.downloadService = (DownloadBinder) service;
    Log.d("DownloadTrackSelection", "Download service connected");
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    // Called when the connection with the service has been
    // unexpectedly lost
    dialog.downloadService = null;
    Log.d("DownloadTrackSelection", "Download Service disconnected");
  }
}
