// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

/** Told of the transfers of a data source. */
public interface TransferListener {

    /** A transfer is being opened. */
    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

    /** A transfer started (the source is open). */
    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    /** Bytes were read; called repeatedly during a transfer. */
    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    /** A transfer ended (the source was closed). */
    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
