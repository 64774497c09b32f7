/*
 * Dialog button listener that clears the OMA plugin's DRM cache through the static
 * OmaPlugin.clearDrmCache() whenever it is clicked.
 */
package com.branovex.playmaker.app.player;

import android.content.DialogInterface;

import com.branovex.sdk.oma.OmaPlugin;

class OmaDialogClickListener
    implements DialogInterface.OnClickListener {
  final PlayerFullscreenActivity activity;

  OmaDialogClickListener(PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  /**
   * The button index i is ignored; every click calls OmaPlugin.clearDrmCache().
   */
  @Override public void onClick(DialogInterface dialogInterface,
                                int i) {
    OmaPlugin.clearDrmCache();
  }
}
