/*
 * Rebuilds and posts the fragment's playback notification on every player state change. The
 * notification is built from the receiver's fragment and its stored state.
 */
package com.branovex.playmaker.app.player;

import android.app.NotificationManager;
import android.content.Context;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;

class NotificationStateListener extends PlaybackEventAdapter {
    final PlayerFragment.PlayerActionReceiver callbacks;

    NotificationStateListener(PlayerFragment.PlayerActionReceiver callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState playbackState) {
        // The fragment must be attached to an activity, because the notification service is
        // fetched through it.
        NotificationManager notificationManager = (NotificationManager)callbacks.fragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing id 1 on each call replaces the earlier notification instead of adding new ones.
        notificationManager.notify(1, callbacks.fragment.buildNotification(playbackState, callbacks.state));
    }
}
