// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/** Base of the data sources here: tells the transfer listeners of each step. */
abstract class BaseDataSource implements DataSource {

    private final boolean isNetwork;
    private final ArrayList<TransferListener> listeners = new ArrayList<>(1);
    @Nullable private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        if (!listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTransferInitializing(this, dataSpec, isNetwork);
        }
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTransferStart(this, dataSpec, isNetwork);
        }
    }

    protected final void bytesTransferred(int bytesTransferred) {
        DataSpec spec = dataSpec;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onBytesTransferred(this, spec, isNetwork, bytesTransferred);
        }
    }

    protected final void transferEnded() {
        DataSpec spec = dataSpec;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTransferEnd(this, spec, isNetwork);
        }
        dataSpec = null;
    }
}
