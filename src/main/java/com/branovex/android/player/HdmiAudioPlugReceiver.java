/*
 * Relays HDMI audio plug broadcasts to the controller as a connection state.
 */
package com.branovex.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

class HdmiAudioPlugReceiver extends BroadcastReceiver {
    final PlayerController controller;

    HdmiAudioPlugReceiver(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The HDMI plug action exists from API 21, and any other action is ignored.
        if (Build.VERSION.SDK_INT >= 21 && AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())) {
            // A missing extra yields -1, which is passed on unchanged.
            final int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
            PlayerController.dispatchConnectionState(controller, state);
        }
    }
}
