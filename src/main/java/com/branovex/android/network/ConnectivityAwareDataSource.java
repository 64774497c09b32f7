/*
 * Routes each open to a file, asset, content, zip or HTTP source chosen from the URI, after first
 * trying to swap the URI for an existing copy under the player's local URL. open and read delegate
 * to the source held in currentSource, and close must run before the next open. When an HTTP open
 * or read fails while the network is down, the loading thread waits on lock until
 * ConnectivityReceiver or PlayerReleaseListener calls notifyAll. ConnectivityReceiver runs on its
 * own handler thread. The failed open is then retried once, while a failed read throws
 * CancelledLoadException instead of the original error.
 */
package com.branovex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerStateListener;
import com.branovex.android.datasource.ZipDataSource;
import com.branovex.utils.Logger;
import com.branovex.utils.PathUtil;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A data source that picks a file, asset, content, zip or HTTP source based on the URI.
 * <p>
 * If opening or reading fails with an IO error and no network is available, the loading
 * call is blocked until connectivity changes again.
 */
public class ConnectivityAwareDataSource implements DataSource, RequestHeaderSink {

    /**
     * Monitor shared with ConnectivityReceiver and PlayerReleaseListener; the waiting loader
     * blocks on it and both wake it with notifyAll, which is why it is package-private.
     */
    final Object lock = new Object();
    private final DataSource assetSource;
    private final HttpDataSource httpSource;
    private final DataSource fileSource;
    private final DataSource contentSource;
    private final ZipDataSource zipSource;
    private final PlayerController player;
    /**
     * Added to the player only while a receiver is registered, so releasing the player also ends a
     * wait.
     */
    private final PlayerStateListener playerListener = new PlayerReleaseListener(this);
    /**
     * The handler, its thread and the receiver are non-null only between
     * registerConnectivityReceiver and unregisterConnectivityReceiver; a non-null receiver marks
     * that a thread is already waiting.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private ConnectivityReceiver connectivityReceiver;

    private Uri uri;
    /**
     * Null before the first open and after close, which is what the checkState in open requires.
     */
    private DataSource currentSource;

    public ConnectivityAwareDataSource(Context context, TransferListener listener, HttpDataSource httpSource, PlayerController player) {
        Assertions.checkNotNull(httpSource);
        this.httpSource = httpSource;
        this.fileSource = new FileDataSource();
        this.assetSource = new AssetDataSource(context);
        this.contentSource = new ContentDataSource(context);
        this.zipSource = new ZipDataSource(listener);
        this.player = player;
        // The asset and HTTP sources get listeners only through addTransferListener; the zip
        // source receives this listener through its constructor.
        if (listener != null) {
            fileSource.addTransferListener(listener);
            contentSource.addTransferListener(listener);
        }
    }

    private DataSpec rewriteToLocalFile(DataSpec dataSpec) {
        if (Util.isLocalFileUri(dataSpec.uri)) {
            // Local source already
            return null;
        }
        if (player == null) {
            // No player controller set
            return null;
        }
        String localUrl = player.getLocalUrl();
        if (localUrl == null) {
            return null;
        }
        Uri alternativeUri = Uri.parse(localUrl + PathUtil.getRelativePath(dataSpec.uri));
        File localFile = new File(alternativeUri.getPath());
        if (localFile.exists()) {
            // Every other field is copied so the byte range, key and flags still apply to the
            // local file.
            return new DataSpec(alternativeUri, dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
        }
        return null;
    }

    /**
     * Replaces any earlier receiver, which also quits and recreates the handler thread, then
     * listens for connectivity broadcasts.
     */
    private void registerConnectivityReceiver(PlayerController controller) {
        if (controller == null) {
            return;
        }
        if (connectivityReceiver != null) {
            unregisterConnectivityReceiver(controller);
        }
        if (handler == null) {
            handlerThread = new HandlerThread("Connectivity-Checker", 1);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Passing the handler runs onReceive on the Connectivity-Checker thread, so delivery never
        // depends on the loading thread that is blocked in lock.wait.
        controller.getContext().registerReceiver(connectivityReceiver, filter, null, handler);
        // Lets a player release wake the waiting thread through PlayerReleaseListener.
        controller.addListener(playerListener);
    }

    /**
     * Undoes everything registerConnectivityReceiver set up and clears the fields, so the next
     * wait registers afresh; when nothing is registered it only clears fields and removes the
     * listener.
     */
    final void unregisterConnectivityReceiver(PlayerController controller) {
        if (controller == null) {
            return;
        }
        if (connectivityReceiver != null) {
            controller.getContext().unregisterReceiver(connectivityReceiver);
        }
        if (handlerThread != null) {
            // Called from onReceive on this same thread, quit stops the looper after the current
            // message returns.
            handlerThread.quit();
        }
        handler = null;
        handlerThread = null;
        connectivityReceiver = null;
        controller.removeListener(playerListener);
    }

    /**
     * Uses PlayerSDK.networkChecker if it is set, otherwise a DefaultConnectivityCheck that also
     * resolves google.com, so the default can block on a DNS lookup.
     */
    private boolean isNetworkAvailable() {
        ConnectivityCheck check = PlayerSDK.networkChecker;
        // PlayerSDK.networkChecker replaces the default check; the default is rebuilt on every
        // call.
        return (check == null ? new DefaultConnectivityCheck(PlayerSDK.getContext(), "google.com") : check).isConnected();
    }

    /**
     * Called from the IOException handlers of open and read. It returns normally, so the caller
     * rethrows, when checks are disabled, the source is not HTTP, there is no player, another
     * thread is already waiting, or the network is up; otherwise it blocks and ends by throwing
     * CancelledLoadException.
     */
    private void waitForConnectivity() throws CancelledLoadException {
        if (!PlayerSDK.connectivityChecksEnabled) {
            // Connectivity tracking is disabled
            return;
        }
        if (currentSource != httpSource) {
            // We are not doing http here, so there is nothing to wait for
            return;
        }
        if (player == null) {
            // No player set, therefore we cannot track connectivity
            return;
        }
        // The check, the registration and the wait all happen under lock, so the receiver cannot
        // notify before this thread waits; wait releases lock while blocked.
        synchronized (lock) {
            if (connectivityReceiver != null) {
                // Some other thread is already waiting, let's just reraise
                return;
            }
            if (isNetworkAvailable()) {
                // Network is available, so the error has a different cause
                return;
            }
            // Set player state to no connection.
            player.getEventDispatcher().notifyConnectivityLost();
            // Connection is gone, let's subscribe
            Logger.warn("DataSource", "No network connection available, registering connectivity listener and waiting...");
            registerConnectivityReceiver(player);
            try {
                // Woken by notifyAll from either ConnectivityReceiver or PlayerReleaseListener;
                // both paths carry on below as if connectivity had returned.
                lock.wait();
            } catch (InterruptedException e) {
                // Interrupted while waiting, stop listening
                unregisterConnectivityReceiver(player);
                // Returning normally makes open or read rethrow the original IOException.
                return;
            }
            Logger.info("DataSource", "Connectivity regained!");
            // Restore player state from no connection
            player.getEventDispatcher().notifyConnectivityGained();
            // Let's rerun the loader
            throw new CancelledLoadException();
        }
    }

    @Override
    public void clearRequestProperties() {
        httpSource.clearAllRequestProperties();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Fans the listener out to all five underlying sources.
        httpSource.addTransferListener(transferListener);
        this.fileSource.addTransferListener(transferListener);
        this.assetSource.addTransferListener(transferListener);
        this.contentSource.addTransferListener(transferListener);
        this.zipSource.addTransferListener(transferListener);
    }

    @Override
    public void close() throws IOException {
        // Any Throwable from the delegate is logged, not thrown, and currentSource is reset in
        // every case so a later open passes its state check.
        if (currentSource != null) {
            try {
                currentSource.close();
            } catch (Throwable e) {
                Logger.error("DataSource", "Error while closing source: " + e.getMessage());
            } finally {
                currentSource = null;
            }
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Before open or after close there is no delegate, so an empty map is returned here and
        // getUri returns null.
        return currentSource == null ? Collections.<String, List<String>>emptyMap()
                : currentSource.getResponseHeaders();
    }

    @Override
    public Uri getUri() {
        return currentSource == null ? null : currentSource.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Requires close after every open; a second open without it fails here.
        Assertions.checkState(currentSource == null);

        DataSpec rewritten = rewriteToLocalFile(dataSpec);
        if (rewritten != null) {
            dataSpec = rewritten;
        }

        uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if (Util.isLocalFileUri(dataSpec.uri)) {
            if (!dataSpec.uri.getPath().startsWith("/android_asset/")) {
                currentSource = fileSource;
            } else {
                currentSource = assetSource;
            }
        } else if ("asset".equals(scheme)) {
            currentSource = assetSource;
        } else if ("content".equals(scheme)) {
            currentSource = contentSource;
        } else if ("zip".equals(scheme)) {
            currentSource = zipSource;
        } else {
            currentSource = httpSource;
        }

        try {
            // If this fails, a CancelledLoadException from waitForConnectivity means the network
            // came back, so the same spec is opened once more and any error from that retry
            // propagates; a normal return rethrows the first error.
            return currentSource.open(dataSpec);
        } catch (IOException e) {
            try {
                waitForConnectivity();
            } catch (CancelledLoadException e1) {
                Logger.warn("DataSource", "Connectivity regained, re-opening connection");
                return currentSource.open(dataSpec);
            }
            // Reraise
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            // Unlike open there is no retry: after a successful wait CancelledLoadException leaves
            // read, otherwise the original error is rethrown.
            return currentSource.read(buffer, offset, readLength);
        } catch (IOException e) {
            waitForConnectivity();
            // Reraise
            throw e;
        }
    }

    @Override
    public void setHeader(String name, String value) {
        // Only the HTTP source receives headers.
        httpSource.setRequestProperty(name, value);
    }

    /**
     * Runs on the handler thread for each connectivity broadcast; a broadcast that arrives while
     * still offline is ignored and the waiter keeps blocking.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                // notifyAll sits in finally so the waiter is woken even if unregistering throws,
                // and clearing the receiver lets a later failure start a new wait.
                if (isNetworkAvailable()) {
                    try {
                        // We got network connectivity back, let's proceed
                        unregisterConnectivityReceiver(player);
                    } finally {
                        lock.notifyAll();
                    }
                }
            }
        }
    }
}
