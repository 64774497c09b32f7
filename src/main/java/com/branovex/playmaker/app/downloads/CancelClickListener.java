/*
 * Forwards a tap to the dialog's cancelClick, with the debouncing base class dropping rapid repeat
 * taps before doClick runs; it keeps both the view binder and the dialog given at construction.
 */
package com.branovex.playmaker.app.downloads;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class CancelClickListener extends DebouncingOnClickListener {
  final DownloadTrackSelectionDialog$$ViewBinder binder;
  final DownloadTrackSelectionDialog dialog;

  CancelClickListener(DownloadTrackSelectionDialog$$ViewBinder binder,
                      DownloadTrackSelectionDialog dialog) {
    this.binder = binder;
    this.dialog = dialog;
  }

  @Override
  public void doClick(View view) {
    dialog.cancelClick();
  }
}
