package com.branovex.thumbnail;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.datasource.DownloadTarget;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

/**
 * Base-class for thumbnail loading providers.
 * Provides buffering and communication-thread and ui-thread handling.
 */
abstract class ThumbnailLoader implements ThumbnailProvider {

    /**
     * Single-threaded executor for loading
     */
    final ExecutorService loaderExecutor;

    /**
     * Single-threaded executor for providing thumbnails
     */
    final ExecutorService providerExecutor;

    /**
     * Kept so ThumbnailReleaseListener can remove it from the player.
     */
    final PlaybackEventAdapter listener;
    /**
     * Guards requestedPosition, which requestThumbnail writes and the provider thread reads.
     */
    private final Object lock = new Object();
    /**
     * -1 means no request is pending; real positions are zero or more.
     */
    private long pendingPosition = -1;
    private long requestedPosition = -1;

    /**
     * Whether we have already started loading the index
     */
    private boolean started;

    /**
     * The data source used to load the thumbnail data
     */
    protected ThumbnailSource dataSource;
    protected final Uri uri;
    protected final ThumbnailCache cache;
    protected final ThumbnailIndex index;
    protected final PlayerController player;

    private ThumbnailProvider.Callback pendingCallback;

    /**
     * Creates a new base class instance backed by the specified data source.
     */
    ThumbnailLoader(final ThumbnailSource dataSource,
                    final PlayerController player,
                    final Uri uri) {
        this.dataSource = dataSource;
        this.uri = uri;
        this.player = player;
        loaderExecutor = Util.newSingleThreadExecutor("Thumbnail-Loader");
        providerExecutor = Util.newSingleThreadExecutor("Thumbnail-Provider");
        cache = new ThumbnailCache();
        index = new ThumbnailIndex();
        listener = new ThumbnailPositionListener(this);
        player.addListener(listener);
        player.addListener(new ThumbnailReleaseListener(this, dataSource));
    }

    final void dispatchPending(long newPosition) {
        // A newPosition of -1 forces dispatch. Otherwise a pending request later than newPosition
        // waits: pending 30 with new 20 is kept, with new 40 it is sent. The fields are cleared
        // first so a retry that still lacks data stores itself again.
        if (pendingCallback != null && pendingPosition >= 0) {
            if (newPosition >= 0) {
                // A pending request for a later position than the new one is kept for later
                if (pendingPosition > newPosition) {
                    return;
                }
            }
            ThumbnailProvider.Callback callback = pendingCallback;
            long position = pendingPosition;
            pendingCallback = null;
            pendingPosition = -1;
            requestThumbnail(position, callback);
        }
    }

    /**
     * Called when the bitmap is ready to deliver to the callback
     */
    void postBitmap(final Bitmap bitmap, long position, Callback callback) {
        // Only deliver the bitmap if it is still the currently requested one,
        // another bitmap might have been requested in the meantime
        boolean isCurrent;
        synchronized (lock) {
            // Example: after requests at 10 and then 20, a bitmap for 10 arrives while
            // requestedPosition is 20 and is dropped.
            isCurrent = position == requestedPosition;
        }
        // Thread.interrupted also clears the flag; shutdownNow sets it, so nothing is posted after
        // release.
        if (!Thread.interrupted() && isCurrent && bitmap != null) {
            //noinspection ConstantConditions
            player.getMainHandler().post(new ThumbnailDeliverTask(this, callback, position, bitmap));
        }
    }

    /**
     * Loads the index file and updates the cache if required
     */
    final void refreshIndex() {
        try {
            synchronized (index) {
                // The copy is taken before loadIndex replaces the contents. Old entries are
                // evicted up to the first one whose URI equals the new first entry's URI. Example:
                // old [a,b,c] and new [c,d] evicts a and b.
                ThumbnailIndex prevIndex = index.copy();
                loadIndex();
                ThumbnailEntry first = index.size() > 0 ? index.get(0) : null;
                // First clean up old entries that are no longer needed
                for (int j = 0; j < prevIndex.size(); j++) {
                    ThumbnailEntry old = prevIndex.get(j);
                    if (first != null && old.uri.equals(first.uri)) {
                        break;
                    }
                    cache.evict(old);
                }

                // Then load all new entries into the cache
                for (int i = 0; i < index.size(); i++) {
                    // An interrupt stops the loop, and the remaining entries are not loaded.
                    if (Thread.interrupted()) {
                        return;
                    }
                    cache.loadRequest(index.get(i), dataSource);
                }
            }
        } catch (Exception ex) {
            // Failures are reported to the player as errors rather than thrown, so the executor
            // thread keeps running.
            ex.printStackTrace();
            if (player != null) {
                player.getEventDispatcher().notifyError(
                        new BranovexPlayerException(
                                1,
                                24,
                                "Error while downloading thumbnail data.",
                                ex)
                );
            }
        }
    }

    /**
     * Loads the index.
     */
    protected abstract void loadIndex() throws Exception;

    @Override
    public void requestThumbnail(long timestamp, Callback callback) {
        // The index starts loading on the first request, not at construction.
        if (!started) {
            started = true;
            // Start loading the index
            loaderExecutor.submit(
                    new ThumbnailIndexLoadTask(this)
            );
        }
        // Only the latest request without data is kept; an earlier pending callback is replaced
        // and never called.
        if (!index.hasThumbnailAt(timestamp, true)) {
            pendingCallback = callback;
            pendingPosition = timestamp;
            return;
        }

        synchronized (lock) {
            // Recorded before submitting, so postBitmap can drop results for older requests.
            requestedPosition = timestamp;
        }
        // The actual loading of the frame and cache-frame
        // is submitted to the provider executor
        providerExecutor.submit(new ThumbnailLoadTask(this, timestamp, callback)
        );
    }

    @Override
    public DownloadTarget[]
    prepareSources(String assetId, File rootDirectory, Bundle configuration) {
        try {
            ThumbnailTrack track =
                    configuration.getParcelable("com.branovex.thumbnail.data");

            // The set removes duplicate URIs, such as sprites shared by several entries, and
            // iterates in sorted order.
            final Set<Uri> offlineTargets = new TreeSet<>();
            synchronized (index) {
                loadIndex();
                for (int i = 0; i < index.size(); i++) {
                    ThumbnailEntry entry = index.get(i);
                    if (entry != null) {
                        offlineTargets.add(entry.uri);
                    }
                }
            }
            final boolean isUrlRelative = track != null && track.isUrlRelative();

            final DownloadTarget[] downloadSources =
                    new DownloadTarget[offlineTargets.size() + (this.uri != null ? 1 : 0)];
            if (this.uri != null) {
                downloadSources[0] = new DownloadTarget();
                downloadSources[0].uri = this.uri;
                downloadSources[0].sizeBytes = -1;
                downloadSources[0].priority = 4;
                downloadSources[0].name = DownloadTarget.resolveFile(this.uri,
                        rootDirectory,
                        assetId,
                        isUrlRelative).toString();
            }
            int idx = this.uri != null ? 1 : 0;
            for (Uri uri : offlineTargets) {
                final DownloadTarget target = new DownloadTarget();
                target.sizeBytes = -1;
                target.priority = 4;
                target.uri = uri;
                target.name = DownloadTarget.resolveFile(uri,
                        rootDirectory,
                        assetId,
                        isUrlRelative).toString();
                downloadSources[idx++] = target;
            }
            return downloadSources;
        } catch (Exception ex) {
            Logger.warn("ThumbnailProvider", "Error while loading index to generate downloadable resources");
            return null;
        }

    }
}
