package com.branovex.playmaker.app.player;

import android.app.NotificationManager;
import android.content.Context;

import com.branovex.android.player.Ia;
import com.branovex.android.player.d_2;

class NotificationStateListener extends d_2 {
    final PlayerFragment.PlayerActionReceiver callbacks;

    NotificationStateListener(PlayerFragment.PlayerActionReceiver callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Each state change reposts notification id 1, replacing the previous one instead of stacking.
     * This needs the fragment attached to an activity.
     */
    @Override
    public void a(Ia.l playbackState) {
        NotificationManager notificationManager = (NotificationManager)callbacks.fragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(1, callbacks.fragment.buildNotification(playbackState, callbacks.state));
    }
}
