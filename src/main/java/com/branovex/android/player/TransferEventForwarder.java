/*
 * Passes data transfer start, progress and end events unchanged to the controller's event
 * dispatcher, and drops initialization events.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

class TransferEventForwarder implements TransferListener {
    final PlayerController controller;

    TransferEventForwarder(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        controller.eventDispatcher.notifyTransferStart(source, dataSpec, isNetwork);
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        // The count is the bytes moved since the previous call for this transfer, not a running
        // total.
        controller.eventDispatcher.notifyBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        controller.eventDispatcher.notifyTransferEnd(source, dataSpec, isNetwork);
    }
}
