/*
 * Builds and shows a popup for one row's more button, anchored on the holder's button. Each entry
 * gets its own listener that keeps a reference to this object, and those listeners read holder,
 * item and position back from it.
 */
package com.branovex.playmaker.app.downloads;

import android.view.View;
import android.widget.PopupMenu;

import com.branovex.sdk.downloader.Download;

class ItemMenuClickListener implements View.OnClickListener {
  final DownloadsListAdapter.ViewHolder holder;
  final Download item;
  final int position;

  ItemMenuClickListener(DownloadsListAdapter.ViewHolder holder, Download item, int position) {
    this.holder = holder;
    this.item =item;
    this.position = position;
  }

  @Override
  public void onClick(final View view) {
    PopupMenu popup = new PopupMenu(view.getContext(), holder.more);
    // resume is false only for states 0 and 1. For example, state 4 labels the entry Resume and
    // enables it, state 0 labels it Pause and enables it, and state 3 labels it Resume but leaves
    // it disabled.
    boolean resume = item.getState() != 0
        && item.getState() != 1;
    popup.getMenu().add(resume ? "Resume" : "Pause")
        .setOnMenuItemClickListener(new ResumeOrPauseMenuClickListener(this, view, resume))
        .setEnabled(item.getState() == 1 ||
            item.getState() == 4 ||
            item.getState() == 0 ||
            item.getState() == 2);
    popup.getMenu().add("Delete")
        .setOnMenuItemClickListener(new DeleteMenuClickListener(this, view));
    popup.getMenu().add("Fetch license")
        .setOnMenuItemClickListener(new FetchLicenseMenuClickListener(this, view))
        .setEnabled(item.getContentInfo() != null);
    popup.show();
  }
}
