/*
 * Dialog button listener whose onClick does nothing. It holds the fullscreen activity but makes no
 * call on it.
 */
package com.branovex.playmaker.app.player;

import android.content.DialogInterface;

class NoOpDialogClickListener
    implements DialogInterface.OnClickListener {
  final PlayerFullscreenActivity activity;

  NoOpDialogClickListener(
      PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void onClick(DialogInterface dialogInterface,
                                int i) {
  }
}
