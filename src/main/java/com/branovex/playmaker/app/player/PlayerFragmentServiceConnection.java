/*
 * Connects PlayerFragment to the PlayerService binder. On connect it stores the binder, tries to
 * reattach a background player to the fragment's view, sets the player up, and then restores or
 * resumes. On disconnect it tears the player down and detaches the view.
 */
package com.branovex.playmaker.app.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.android.player.PlayerService;
import com.branovex.playmaker.app.data.Asset;

class PlayerFragmentServiceConnection implements ServiceConnection {
    final PlayerFragment fragment;

    PlayerFragmentServiceConnection(PlayerFragment fragment) {
        this.fragment = fragment;

    }

    /**
     * If the session was restored, only the asset UI is rebuilt. If saved state exists without a
     * restore, playback is also reopened. With neither, the lifecycle delegate is called instead.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i("PlayerFragment", "Connecting player service...");
        // The binder is stored on the fragment first, because the next line already calls through
        // that field.
        fragment.playerService = (PlayerService.PlayerBinder) service;
        boolean isRestored = this.fragment.playerService.reconnectBackgroundPlayer(fragment.activePlayerView);
        // setupPlayer runs on all three paths, after the reconnect attempt.
        fragment.setupPlayer();
        if (isRestored) {
            final Asset asset = fragment.loadAssetAndRefresh(fragment.savedState);
            fragment.bindAssetUi(fragment.savedState, asset);
        } else if (fragment.savedState != null) {
            final Asset asset = fragment.loadAssetAndRefresh(fragment.savedState);
            fragment.bindAssetUi(fragment.savedState, asset);
            // Only this path reopens playback; on a restored session the reattached player is kept
            // as it is.
            fragment.openPlayback(fragment.savedState);
        } else {
            fragment.activePlayerView.getLifecycleDelegate().resume();
        }
        // The saved state is cleared on every path, so a later reconnect does not apply it again.
        fragment.savedState = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i("PlayerFragment", "Disconnecting from player service...");
        // Teardown runs while playerService is still set. The reference is nulled only at the end.
        fragment.teardownPlayer();
        fragment.playerService.detachPlayer(fragment.activePlayerView, true);
        fragment.playerService = null;
    }
}
