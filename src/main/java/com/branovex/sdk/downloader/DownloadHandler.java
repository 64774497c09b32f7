/*
 * Runs the offline download queue on one dedicated handler thread. The request methods only post
 * messages, and handleMessage passes each one to a private method that reads and changes download
 * state in the store. startNextDownload picks the download to work on and feeds its chunks into
 * the loader while the loader reports ready. The loader callbacks then mark chunks done, retry,
 * fail or cancel them, and post another next-download message so the cycle goes on. The shared
 * fields activeId, waitingForChunks and pendingChunks link these steps: they record which download
 * owns the loader and how many chunk loads must still finish before it counts as completed.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.PlayerDataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.branovex.utils.PathUtil;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.List;

class DownloadHandler implements Handler.Callback {

    /**
     * Message codes read by handleMessage. Resume and start share one case, and no code 6 is used.
     */
    private static final int MSG_REPORT_PROGRESS = 0;
    private static final int MSG_START_DOWNLOAD = 1;
    private static final int MSG_DELETE_DOWNLOAD = 2;
    private static final int MSG_RESUME_DOWNLOAD = 3;
    private static final int MSG_PAUSE_DOWNLOAD = 4;
    private static final int MSG_NEXT_DOWNLOAD = 5;
    private static final int MSG_STOP_DOWNLOADER = 7;

    private final HandlerThread handlerThread;
    private final Handler handler;

    private final DownloadLoader loader;
    private final Loader.Callback loaderCallback = new LoaderCallback();
    private final DownloadBroadcaster listener;
    private final DownloadStore storage;

    /**
     * Millisecond timestamps of the last progress broadcast and of the last stored progress. Each
     * one throttles reportProgress separately.
     */
    private long lastUpdateTime;
    private long lastProgressTime;
    /**
     * Id of the download whose chunks the loader is working on, or null. It is set when a chunk
     * load starts and cleared on completion, failure, pause, delete or cancel.
     */
    private volatile String activeId;
    /**
     * True once the active download has no chunks left to select but some loads are still running.
     * The completion callback then counts pendingChunks down.
     */
    private boolean waitingForChunks;
    /**
     * Records that a waiting download was seen, so sendNoPending fires once when the queue first
     * runs dry, not on every idle check.
     */
    private boolean hasQueuedDownloads;
    private final NetworkConfiguration config;

    private PlayerDataSourceFactory dataSourceFactory;

    DownloadHandler(Context context, DownloadStore store, NetworkConfiguration config, DownloadBroadcaster listener) {
        Logger.debug("DownloadHandler", "Created");
        this.storage = store;
        this.listener = listener;
        dataSourceFactory = new PlayerDataSourceFactory(context);
        // The handler is bound to this thread's looper, so every request message is handled in
        // posting order on it. The same looper is passed to the loader in startChunkLoad.
        handlerThread = new HandlerThread("Download-Handler", 4);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        // The number of parallel chunk loads and their thread priority come from DownloaderPlugin
        // settings.
        loader = new ThreadPoolLoader("Offline-Downloader", DownloaderPlugin.parallelChunks, DownloaderPlugin.threadPriority);
        this.config = config;
    }

    /**
     * Requests a license load for the download's local URL. It uses the given DRM configuration
     * or, when that is null, the download's content info. The manifest filter limits the manifest
     * to the tracks the download has finished.
     */
    static void configureDownload(final Download download, final DrmConfiguration drmConfiguration, final DrmLicenseLoader.LicenseLoaderListener listener) {
        DrmConfiguration config;
        if (drmConfiguration != null) {
            config = drmConfiguration;
        } else {
            config = download.getContentInfo();
        }
        DrmLicenseLoader.DrmLicenseLoaderBuilder builder = new DrmLicenseLoader.DrmLicenseLoaderBuilder(PlayerSDK.getContext(),
                download.getLocalUrl(), config, listener);
        builder.setManifestFilter(new StreamKeyManifestFilter(download));
        builder.build().requestLoad();
    }

    /**
     * Records the chunk's download as active before handing the chunk to the loader, so callbacks
     * can match their download with isActive. Each load gets a fresh retry counter from the
     * network configuration.
     */
    private void startChunkLoad(ChunkLoader loader, Loader.Callback callback) {
        if (!this.loader.isReady()) {
            this.loader.cancelLoading();
        }
        activeId = loader.getDownloadId();
        this.loader.startLoading(handlerThread.getLooper(), loader, callback, config.segmentsRetryConfiguration.createRetryCounter());
    }

    private boolean isActive(Download download) {
        return activeId != null && activeId.equals(download.getDownloadId());
    }

    /**
     * Stores progress only when shouldStoreDownloadState allows it, and broadcasts at most once
     * per second. The broadcast check runs, and moves its timestamp, before the state lookup. So
     * an update dropped for a download in state 4 or 2 still uses up that second. Store and lookup
     * errors are logged and do not stop the broadcast.
     */
    private void reportProgress(String downloadId, boolean force, int currentBytes) {
        long now = System.currentTimeMillis();
        boolean storeUpdate = shouldStoreDownloadState(now, force);
        boolean broadcastUpdate = shouldBroadcastDownloadState(now);
        try {
            storage.addProgress(downloadId, storeUpdate, currentBytes);
        } catch (IOException e) {
            Logger.error("DownloadHandler", "Error while storing download state after progress: " + e.getMessage(), e);
        }
        try {
            Download download = storage.getDownload(downloadId);
            if(download != null && (download.getState() == 4 || download.getState() == 2)) {
                // Do not broadcast progress messages for paused or failed downloads
                return;
            }
        } catch (IOException e) {
            Logger.error("DownloadHandler", "Unable to access download while checking progress: " + e.getMessage(), e);
        }
        if (broadcastUpdate) {
            listener.sendProgress(downloadId);
        }
    }

    private boolean shouldBroadcastDownloadState(long now) {
        boolean broadcast = false;
        // Example: with the last broadcast at 5000 ms, a call at 5800 ms gives 800, which is under
        // 1000, so nothing is sent. A call at 6000 ms is sent, and 6000 becomes the new mark.
        if (now - lastUpdateTime >= 1000L) {
            broadcast = true;
            lastUpdateTime = now;
        }
        return broadcast;
    }

    private boolean shouldStoreDownloadState(long now, boolean force) {
        boolean storeUpdate = false;
        // A timeout of 0 stores every update. Otherwise, with a timeout of 3000 ms and the last
        // store at 10000 ms, an unforced update at 12000 ms is not stored. One at 13000 ms, or any
        // forced update, is stored and moves the mark.
        if (DownloaderPlugin.timeout != 0) {
            boolean needForce = force || (now - lastProgressTime >= DownloaderPlugin.timeout);
            if (needForce) {
                storeUpdate = true;
                lastProgressTime = now;
            }
        } else {
            storeUpdate = true;
        }
        return storeUpdate;
    }

    /**
     * Clearing activeId first means isActive returns false for every download until a new chunk
     * load starts.
     */
    private void stopCurrentLoading() {
        activeId = null;
        if (loader != null && loader.isLoading()) {
            loader.cancelLoading();
        }
    }

    /**
     * Acts only on downloads in state 0 or 1 and leaves others untouched. The stored state becomes
     * oldState, which the log calls paused when it is 4 and queued otherwise. If the download
     * owned the loader, its loads are cancelled and the chunk wait is reset. Afterwards either the
     * next download starts, or sendNoPending is sent if nothing is waiting. Any exception is
     * reported as an error for this id.
     */
    private void pauseDownload(String downloadId, boolean nextDownload, int oldState) {
        try {
            Download download = storage.getDownload(downloadId);
            if (download == null) {
                Logger.warn("DownloadHandler", "Download with ID " + downloadId + " not found! Can not pause download");
                return;
            }
            if (download.getState() == 0 || download.getState() == 1) {
                if (isActive(download)) {
                    waitingForChunks = false;
                    pendingChunks = 0;
                    stopCurrentLoading();
                }
                storage.setState(downloadId, oldState);
                listener.sendStopped(downloadId);
                Logger.info("DownloadHandler", (oldState == 4 ? "Paused" : "Queued") + " download " + downloadId);
                if (nextDownload) {
                    startNextDownload();
                } else {
                    Download next = selectNextDownload(false);
                    if (next == null) {
                        listener.sendNoPending();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("DownloadHandler", "Error pausing download: " + downloadId + ", " + e.toString());
            listener.sendError(downloadId, e);
        }
    }

    /**
     * Removes the download's local folder and its store entry, cancelling its loads first when it
     * is the active one.
     */
    private void deleteDownload(String downloadId) {
        try {
            Download download = storage.getDownload(downloadId);
            if (download == null) {
                Logger.warn("DownloadHandler", "Download with ID " + downloadId + " not found! Can not delete download");
                return;
            }
            // busy is read before stopCurrentLoading cancels the loader, so it tells whether work
            // was under way when the delete arrived. Only in that case is the next download
            // started here.
            boolean busy = isLoaderBusy();
            if (isActive(download)) {
                waitingForChunks = false;
                pendingChunks = 0;
                stopCurrentLoading();
            }
            PathUtil.delete(download.getLocalBaseFolder());
            storage.remove(downloadId);
            listener.sendDeleted(downloadId);
            Logger.info("DownloadHandler", "Deleted download " + downloadId);
            if (busy) {
                // If the loader was busy, continue with the next download.
                startNextDownload();
            }
        } catch (Exception e) {
            Logger.error("DownloadHandler", "Error deleting download: " + downloadId + ", " + e.toString());
            listener.sendError(downloadId, e);
        }
    }

    private boolean isLoaderReady() {
        return loader != null && loader.isReady();
    }

    /**
     * Only downloads in state 4 or 2 can be started. They are set to 0, which selectNextDownload
     * treats as waiting, and then startNextDownload runs; it begins loading only if the loader is
     * ready.
     */
    private void startDownload(String downloadId) {
        try {
            Download download = storage.getDownload(downloadId);
            if (download == null) {
                Logger.warn("DownloadHandler", "Download with ID " + downloadId + " not found! Can not start download");
                return;
            }
            if (download.getState() != 4 && download.getState() != 2) {
                Logger.warn("DownloadHandler", "Download " + downloadId + " is in state " + download.getState() + " and can not be started!");
                return;
            }
            storage.setState(downloadId, 0);
            if (DownloaderPlugin.enabled) {
                Logger.info("DownloadHandler", "Queued download " + download.getDownloadId());
            }
            listener.sendStarted(downloadId);
            startNextDownload();
        } catch (Exception e) {
            Logger.error("DownloadHandler", "Error starting download: " + downloadId + ", " + e.toString());
            listener.sendError(downloadId, e);
        }
    }

    private boolean isLoaderBusy() {
        return loader != null && loader.isLoading();
    }

    /**
     * Selects the download to work on and feeds its chunks to the loader. It returns early while
     * the loader is not ready, when disk space is short (the download keeps its state), when no
     * download is waiting, or while pendingChunks is above zero.
     */
    private void startNextDownload() throws IOException {
        if (!isLoaderReady()) {
            // Only start the next download when the loader is ready!
            // Just return if we are still downloading something.
            return;
        }
        Download download = selectNextDownload(false);
        if (download != null && !DiskSpaceChecker.hasEnoughDiskSpace(download.getLocalBaseFolder())) {
            listener.sendStorageLow(true);
            return;
        }
        if (download == null) {
            // Only send one notification
            if (hasQueuedDownloads) {
                listener.sendNoPending();
                Logger.info("DownloadHandler", "No more downloads found in queue, stopping service");
                hasQueuedDownloads = false;
            }
            return;
        } else {
            hasQueuedDownloads = true;
        }
        if (pendingChunks > 0) {
            // We are waiting for the loader to call us again
            return;
        }
        // State 1 marks the selected download as the one loading, and selectNextDownload prefers
        // state 1 over state 0.
        storage.setState(download.getDownloadId(), 1);
        // Headers and query parameters from the previous download are cleared, so each download's
        // requests carry only its own bundles.
        dataSourceFactory.clearRequestProperties();
        dataSourceFactory.clearQueryParams();
        DownloadRequest.applyBundles(dataSourceFactory, download.getRequestHeaders(), download.getQueryParams());
        // Chunks are loaded when there is no content info or DRM support is reported. Otherwise a
        // license is requested first, and LicenseCallback posts the next attempt.
        if (download.getContentInfo() == null || download.hasDrmSupport()) {
            // Keeps starting chunk loads until the loader stops reporting ready, so several chunks
            // of one download can load in parallel.
            while (isLoaderReady()) {
                try {
                    DownloadChunk selectedChunk = download.selectChunk(dataSourceFactory);
                    // No chunk is left to select. If loads are still running, their count is kept
                    // and onLoadCompleted finishes the download when the last one ends. With none
                    // running, the download is completed at once. Example: three running loads
                    // give pendingChunks 3, and the third completion sets state 3.
                    if (selectedChunk == null) {
                        // Selected chunk null! Check if we have to wait for other chunks!
                        int count = loader.count();
                        if (count > 0) {
                            pendingChunks = count;
                            waitingForChunks = true;
                        } else {
                            // Download complete!
                            storage.setState(download.getDownloadId(), 3);
                            listener.sendCompleted(download.getDownloadId());
                            activeId = null;
                            requestNextDownload();
                        }
                        return;
                    }
                    selectedChunk.inProgress = true;
                    ChunkLoader loaderChunk = new ChunkLoader(dataSourceFactory.createDataSource(), download, selectedChunk, DownloadHandler.this);
                    if (DownloaderPlugin.enabled) {
                        Logger.debug("DownloadHandler", "Chunk download queued: " + loaderChunk);
                    }
                    startChunkLoad(loaderChunk, loaderCallback);
                } catch (Exception ex) {
                    Logger.error("DownloadHandler", "Error while searching for next dynamic chunk: " + ex.getMessage(), ex);
                    waitingForChunks = false;
                    pendingChunks = 0;
                    storage.setState(download.getDownloadId(), 2);
                    stopCurrentLoading();
                    listener.sendError(download.getDownloadId(), ex);
                    requestNextDownload();
                    return;
                }
            }
        } else {
            // The download has DRM but the license has to be fetched!
            Logger.debug("DownloadHandler", "Fetching license, download id: " + download.getDownloadId());
            DrmLicenseLoader.DrmLicenseLoaderBuilder builder = new DrmLicenseLoader.DrmLicenseLoaderBuilder(
                    PlayerSDK.getContext(), download.getRemoteUrl(), download.getContentInfo(), new LicenseCallback(download.getDownloadId()));

            builder.setContentType(download.getContentType());
            builder.setMergeAdaptationSets(download.isMergeVideoTracks());
            builder.configureNetwork(dataSourceFactory);
            builder.build().requestLoad();
        }
    }

    /**
     * Releases the loader before quitting the thread. Once the looper quits, messages sent to the
     * handler are no longer delivered.
     */
    private void releaseResources() {
        loader.release();
        handlerThread.quit();
    }

    /**
     * Used for the posted next-download message, where an IOException can only be logged.
     */
    private void startNextDownloadSafely() {
        try {
            startNextDownload();
        } catch (IOException e) {
            Logger.error("DownloadHandler", "Error starting next download: " + e.toString());
        }
    }

    /**
     * Picks the active download while it is still in state 1 or 0. Failing that, it takes a
     * download found by findByState in state 1, then in state 0. Downloads in state 4 are
     * considered only when the flag is true. Returns null when nothing matches.
     */
    Download selectNextDownload(boolean ignorePaused) throws IOException {
        Download current = null;
        Download nextDownload = null;
        if (activeId != null) {
            current = storage.getDownload(activeId);
            Assertions.checkNotNull(current);
            if (current != null && (current.getState() == 1 ||
                    current.getState() == 0)) {
                nextDownload = current;
            }
        }
        if (nextDownload == null) {
            nextDownload = storage.findByState(1);
        }
        if (nextDownload == null) {
            nextDownload = storage.findByState(0);
        }
        if (nextDownload == null && ignorePaused) {
            nextDownload = storage.findByState(4);
        }
        return nextDownload;
    }

    /**
     * Each request method only posts a message. The work runs later on the handler thread in
     * posting order, and callers never touch download state directly.
     */
    void requestNextDownload() {
        handler.obtainMessage(MSG_NEXT_DOWNLOAD).sendToTarget();
    }

    void requestDelete(String downloadId) {
        Message message = handler.obtainMessage(MSG_DELETE_DOWNLOAD);
        message.obj = downloadId;
        message.sendToTarget();
    }

    /**
     * The force flag travels as arg1 (1 or 0) and the byte count as arg2.
     */
    void requestProgressReport(String downloadId, int currentBytes, boolean forceUpdate) {
        Message message = handler.obtainMessage(MSG_REPORT_PROGRESS);
        message.obj = downloadId;
        message.arg1 = forceUpdate ? 1 : 0;
        message.arg2 = currentBytes;
        message.sendToTarget();
    }

    /**
     * arg1 carries whether to start the next download straight away, and arg2 is the state to
     * store for the paused download.
     */
    void requestPause(String downloadId, boolean nextImmediately, int oldState) {
        Message message = handler.obtainMessage(MSG_PAUSE_DOWNLOAD);
        message.obj = downloadId;
        message.arg1 = nextImmediately ? 1 : 0;
        message.arg2 = oldState;
        message.sendToTarget();
    }

    void requestRelease() {
        handler.obtainMessage(MSG_STOP_DOWNLOADER).sendToTarget();
    }

    void requestResume(String downloadId) {
        Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD);
        message.obj = downloadId;
        message.sendToTarget();
    }

    void requestStart(String downloadId) {
        Message message = handler.obtainMessage(MSG_START_DOWNLOAD);
        message.obj = downloadId;
        message.sendToTarget();
    }

    // Looper thread
    @Override
    public boolean handleMessage(Message message) {
        // Resume and start share one path, so a resume goes through the same state check as a
        // start. Unknown codes are ignored, and every message is reported as handled.
        switch (message.what) {
            case MSG_REPORT_PROGRESS:
                reportProgress((String) message.obj, message.arg1 > 0, message.arg2);
                break;
            case MSG_RESUME_DOWNLOAD:
            case MSG_START_DOWNLOAD:
                startDownload((String) message.obj);
                break;
            case MSG_PAUSE_DOWNLOAD:
                pauseDownload((String) message.obj, message.arg1 == 1, message.arg2);
                break;
            case MSG_DELETE_DOWNLOAD:
                deleteDownload((String) message.obj);
                break;
            case MSG_NEXT_DOWNLOAD:
                startNextDownloadSafely();
                break;
            case MSG_STOP_DOWNLOADER:
                releaseResources();
                break;
        }
        return true;
    }

    /**
     * Reacts to the end of each chunk load and posts a next-download request in every case except
     * when a failed chunk is retried.
     */
    private class LoaderCallback implements Loader.Callback {
        @Override
        public void onLoadCanceled(Loader.Loadable loader, long elapsedRealtimeMs, long loadDurationMs, boolean released, RetryCounter counter) {
            ChunkLoader chunkLoader = (ChunkLoader) loader;
            if (DownloaderPlugin.enabled) {
                Logger.info("DownloadHandler", "Chunk download canceled: " + chunkLoader);
            }
            if (chunkLoader.getChunk().track != null) {
                chunkLoader.getChunk().track.reset(chunkLoader.getChunk());
            }
            try {
                Download download = storage.getDownload(chunkLoader.getDownloadId());
                // A cancelled chunk moves its download to state 4 unless the download is already
                // in state 2, so an earlier failure is not overwritten.
                if (download != null && download.getState() != 2) {
                    storage.setState(chunkLoader.getDownloadId(), 4);
                }
                if (download != null && isActive(download)) {
                    waitingForChunks = false;
                    pendingChunks = 0;
                    stopCurrentLoading();
                }
            } catch (IOException e) {
                Logger.error("DownloadHandler", "Error while saving download state: " + e.getMessage(), e);
            }
            requestNextDownload();
        }

        @Override
        public void onLoadCompleted(Loader.Loadable loader, long elapsedRealtimeMs, long loadDurationMs, RetryCounter counter) {
            ChunkLoader chunkLoader = (ChunkLoader) loader;
            if (DownloaderPlugin.enabled) {
                Logger.info("DownloadHandler", "Chunk download complete: " + chunkLoader);
            }
            // Among the loader's loadables of the same chunk type, finds the one with the earliest
            // start time, beginning from the completed chunk itself, and passes both chunks to the
            // track. Example: a completed chunk starting at 10 s, with running chunks of that type
            // at 4 s and 12 s, gives the 4 s chunk.
            if (chunkLoader.getChunk().track != null) {
                DownloadChunk pending = chunkLoader.getChunk();
                List<ChunkLoader> loaders = (List<ChunkLoader>) (List) DownloadHandler.this.loader.getLoadables();
                for (ChunkLoader tmp : loaders) {
                    DownloadChunk tmpChunk = tmp.getChunk();
                    if (pending.chunkType == tmpChunk.chunkType) {
                        if (pending.startTimeUs > tmpChunk.startTimeUs) {
                            pending = tmpChunk;
                        }
                    }
                }
                chunkLoader.getChunk().track.onChunkLoaded(chunkLoader.getChunk(), pending);
            }
            // Progress is forced here unless the chunk's reportProgress or alreadyDownloaded flag
            // is set, so the completed bytes are stored at once rather than waiting for the
            // timeout.
            if (!chunkLoader.getChunk().reportProgress && !chunkLoader.getChunk().alreadyDownloaded) {
                reportProgress(chunkLoader.getDownloadId(), true, (int) chunkLoader.getChunk().downloadedBytes);
            }
            try {
                storage.markChunkDone(chunkLoader.getDownloadId(), chunkLoader.getChunk().chunkIndex);
            } catch (IOException e) {
                Logger.error("DownloadHandler", "Error while saving download state: " + e.getMessage(), e);
            }
            try {
                Download currentDownload = storage.getDownload(chunkLoader.getDownloadId());
                // We have been waiting for chunks to download!
                if (currentDownload != null) {
                    // Counts down only after startNextDownload found no chunk left. The last
                    // running load then completes the download and clears activeId, and the posted
                    // request moves on to the next download.
                    if (waitingForChunks) {
                        pendingChunks--;
                        if (pendingChunks == 0) {
                            waitingForChunks = false;
                            storage.setState(currentDownload.getDownloadId(), 3);
                            listener.sendCompleted(currentDownload.getDownloadId());
                            activeId = null;
                        }
                    }
                }
            } catch (IOException e) {
                Logger.error("DownloadHandler", "Unable to get download from storage!", e);
            }
            requestNextDownload();
        }

        @Override
        public Loader.LoadErrorAction onLoadError(Loader.Loadable loader, long elapsedRealtimeMs, long loadDurationMs, IOException error, RetryCounter counter) {
            ChunkLoader chunkLoader = ((ChunkLoader) loader);
            try {
                Download download = storage.getDownload(chunkLoader.getDownloadId());
                // Out of space: the download's files and store entry are removed, listeners are told
                // it was deleted, and it is not retried.
                if (DiskSpaceChecker.isNoSpaceError(error)) {
                    if (chunkLoader.getChunk().track != null) {
                        chunkLoader.getChunk().track.reset(chunkLoader.getChunk());
                    }
                    Logger.error("DownloadHandler", "Chunk download aborted due to low disk space!");
                    if (download != null) {
                        try {
                            PathUtil.delete(download.getLocalBaseFolder());
                        } catch (Exception e) {
                            Logger.error("DownloadHandler", "Error deleting download files: " + e.toString());
                        }
                        storage.remove(download.getDownloadId());
                        listener.sendDeleted(download.getDownloadId());
                    }
                    if (download != null && isActive(download)) {
                        waitingForChunks = false;
                        pendingChunks = 0;
                        stopCurrentLoading();
                    }
                } else {
                    Logger.error("DownloadHandler", "Chunk download error: " + chunkLoader + ": " + error.getMessage(), error);

                    // Check if we can do a retry
                    if (counter.hasMoreAttempts()) {
                        Logger.debug("DownloadHandler", "Current attempt: " + counter.getCurrentAttempt() + ", max attempts: " + counter.maxAttempts);
                        // Returning RETRY skips the failure handling and the next-download
                        // request, so the loader retries the chunk.
                        return Loader.RETRY;
                    }

                    if (chunkLoader.getChunk().track != null) {
                        chunkLoader.getChunk().track.reset(chunkLoader.getChunk());
                    }
                    // Retries are used up, so the download goes to state 2 and all loading is
                    // cancelled. The chunk wait is reset only when this download is the active
                    // one.
                    storage.setState(chunkLoader.getDownloadId(), 2);
                    if (download != null && isActive(download)) {
                        waitingForChunks = false;
                        pendingChunks = 0;
                    }
                    stopCurrentLoading();
                    listener.sendError(chunkLoader.getDownloadId(), error);
                }
            } catch (IOException e) {
                Logger.error("DownloadHandler", "Error while saving download state: " + e.getMessage(), e);
            }
            requestNextDownload();
            return Loader.DONT_RETRY;
        }
    }

    /**
     * Number of chunk loads still running when the active download ran out of chunks to select.
     * While it is above zero, startNextDownload does nothing, and each completion decrements it.
     */
    private int pendingChunks;

    /**
     * Receives the outcome of the license request that startNextDownload makes for one download
     * id.
     */
    private class LicenseCallback implements DrmLicenseLoader.LicenseLoaderListener {

        private String downloadId;

        LicenseCallback(String downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        public void onLicenseLoaded() {
            Logger.debug("DownloadHandler", "License loaded");
            // Loading resumes through a posted next-download message rather than a direct call.
            requestNextDownload();
        }

        @Override
        public void onLicenseError(BranovexPlayerException e) {
            Logger.error("DownloadHandler", "Error while fetching license: " + e.getMessage(), e);
            // A license failure is handled like a chunk failure: state 2, loads cancelled, error
            // broadcast and next download requested.
            try {
                waitingForChunks = false;
                pendingChunks = 0;
                storage.setState(downloadId, 2);
                stopCurrentLoading();
                listener.sendError(downloadId, e);
            } catch (IOException e1) {
                Logger.error("DownloadHandler", "Error while retrieving download by state: " + e1.getMessage(), e1);
            }
            requestNextDownload();
        }

        @Override
        public void onLicenseRemoved() {
            Logger.debug("DownloadHandler", "License removed");
        }
    }
}
