package com.branovex.android.network;

import com.branovex.android.player.ComponentEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.utils.Logger;

/**
 * An adapter to be able to release listeners when a player is destroyed.
 */
class PlayerReleaseListener extends ComponentEventAdapter {

    final ConnectivityAwareDataSource owner;

    PlayerReleaseListener(ConnectivityAwareDataSource owner) {
        this.owner = owner;
    }

    @Override
    public void onPlayerReleased(PlayerController player) {
        // Holding lock keeps detaching from interleaving with a waiting load; notifyAll in finally
        // wakes any thread blocked in waitForConnectivity even if unregistering throws.
        synchronized (owner.lock) {
            try {
                // We are released, release ourselves too
                Logger.info("DataSource", "PlayerController released, removing connectivity change listener");
                owner.unregisterConnectivityReceiver(player);
            } finally {
                owner.lock.notifyAll();
            }
        }
    }
}
