/*
 * Connects the playlist activity to the downloader service: activity.downloadBinder holds the
 * DownloadBinder while connected and is set to null when the connection drops.
 */
package com.branovex.playmaker.app.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.branovex.sdk.downloader.DownloadBinder;

class DownloadServiceConnection implements ServiceConnection {
  final PlayerPlaylistActivity activity;

  DownloadServiceConnection(PlayerPlaylistActivity
      activity) {
    this.activity = activity;
  }

  @Override public void onServiceConnected(ComponentName name,
                                           IBinder service) {
    // Any binder other than the downloader's DownloadBinder throws ClassCastException here.
    activity.downloadBinder = (DownloadBinder) service;
  }

  /**
   * Android calls this when the service connection is lost, not on a normal unbind, so the field
   * does not keep a binder to a dead service.
   */
  @Override
  public void onServiceDisconnected(ComponentName name) {
    activity.downloadBinder = null;
  }
}
