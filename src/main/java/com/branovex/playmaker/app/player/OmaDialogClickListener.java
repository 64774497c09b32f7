package com.branovex.playmaker.app.player;

import android.content.DialogInterface;

class OmaDialogClickListener
    implements android.content.DialogInterface.OnClickListener {
  final PlayerFullscreenActivity activity;

  OmaDialogClickListener(PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  /**
   * The button index i is ignored; every click calls OmaPlugin.clearDrmCache().
   */
  @Override public void onClick(DialogInterface dialogInterface,
                                int i) {
    com.branovex.sdk.oma.OmaPlugin.clearDrmCache();
  }
}
