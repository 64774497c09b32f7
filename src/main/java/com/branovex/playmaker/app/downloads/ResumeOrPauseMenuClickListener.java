/*
 * Handles the popup's Resume or Pause entry. The resume flag is fixed when the menu is built, so
 * the action matches the label shown, not the download's state when tapped.
 */
package com.branovex.playmaker.app.downloads;

import android.view.MenuItem;
import android.view.View;

class ResumeOrPauseMenuClickListener implements MenuItem.OnMenuItemClickListener {
  final ItemMenuClickListener parent;
  final View view;
  final boolean resume;


  ResumeOrPauseMenuClickListener(ItemMenuClickListener parent, View view, boolean resume) {
    this.parent = parent;
    this.view = view;
    this.resume = resume;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    parent.holder.adapter.listener.onResumeOrPause(view,
        parent.position, parent.item, resume);
    // Returning true marks the menu click as handled.
    return true;
  }
}
