/*
 * Handles the row popup's Fetch license entry by sending the clicked view, bind-time position and
 * download to the adapter's listener through the parent menu listener's holder.
 */
package com.branovex.playmaker.app.downloads;

import android.view.MenuItem;
import android.view.View;

class FetchLicenseMenuClickListener implements MenuItem.OnMenuItemClickListener {
  final ItemMenuClickListener parent;
  private final View view;

  FetchLicenseMenuClickListener(ItemMenuClickListener parent, View view) {
    this.parent = parent;
    this.view = view;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    parent.holder.adapter.listener.onFetchLicense(view,
        parent.position, parent.item);
    // Returning true marks the menu click as handled.
    return true;
  }
}
