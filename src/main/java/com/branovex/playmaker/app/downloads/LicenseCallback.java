/*
 * Receives the DRM license loader's three outcomes and turns each into a log entry plus a short
 * message through the presenter's showMessage.
 */
package com.branovex.playmaker.app.downloads;

import android.util.Log;

import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.android.player.exceptions.BranovexPlayerException;

class LicenseCallback implements DrmLicenseLoader.LicenseLoaderListener {
  final DownloadsListPresenter fragment;

  LicenseCallback(DownloadsListPresenter fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onLicenseLoaded() {
    Log.e("DownloadsListPresenter", "License loaded");
    fragment.showMessage("License loaded", false);
  }

  @Override
  public void onLicenseError(BranovexPlayerException e) {
    String msg = "Error while fetching license: " + e.getMessage();
    // The exception is passed to the log as well as its message, so the stack trace is recorded.
    Log.e("DownloadsListPresenter", msg, e);
    fragment.showMessage(msg, false);
  }

  @Override
  public void onLicenseRemoved() {
    Log.e("DownloadsListPresenter", "License removed");
    fragment.showMessage("License removed", false);
  }
}
