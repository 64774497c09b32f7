/*
 * Keeps the dialog's audioTrackIndices list in step with the audio-track checkboxes, adding or
 * removing the tagged index on each check change.
 */
package com.branovex.playmaker.app.downloads;

import android.widget.CompoundButton;

/**
 * Mirrors a checkbox into audioTrackIndices. The view's tag must hold the track index as an
 * Integer.
 */
class AudioTrackCheckListener implements CompoundButton.OnCheckedChangeListener {
  final DownloadTrackSelectionDialog dialog;

  AudioTrackCheckListener(DownloadTrackSelectionDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    int track = (Integer) compoundButton.getTag();
    // Example: with list [5, 3], unchecking track 3 makes indexOf give 1, and remove(1) leaves
    // [5].
    if (b) {
      dialog.audioTrackIndices.add(track);
    } else {
      // indexOf yields a position, so remove(int) drops that entry rather than reading the track
      // as an index.
      dialog.audioTrackIndices.remove(dialog.audioTrackIndices.indexOf(track));
    }
  }
}
