/*
 * Forwards a debounced click on the dialog's fetch button to StreamActionsDialog.fetchLicense();
 * the debouncing base class filters rapid repeat taps before calling doClick.
 */
package com.branovex.playmaker.app.streamlist;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class FetchLicenseClickListener extends DebouncingOnClickListener {
  final StreamActionsDialog$$ViewBinder binder;

  final StreamActionsDialog dialog;

  FetchLicenseClickListener(StreamActionsDialog$$ViewBinder binder,
      StreamActionsDialog dialog) {
    this.binder = binder;
    this.dialog = dialog;
  }

  @Override
  public void doClick(View view) {
    dialog.fetchLicense();
  }
}
