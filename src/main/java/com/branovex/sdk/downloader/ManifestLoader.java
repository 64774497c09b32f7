/*
 * Fetches a manifest off the main thread and reports the result back on it. requestLoad posts a
 * message to the worker handler, which runs on a HandlerThread it creates or on a looper it was
 * given. loadManifest then waits for SDK initialisation, opens the URL and lets the
 * ManifestCallback parse the stream. It appends chunks from the downloadable plugins and posts
 * NotifyReadyRunnable or NotifyErrorRunnable to the main looper. When the loader owns its thread
 * it quits that thread after the first result, so later requests on it are not handled.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.DownloadTarget;
import com.branovex.android.datasource.SourceFactory;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for loading the manifest file.
 */
class ManifestLoader implements Handler.Callback {

    private final HeaderDataSourceFactory dataSourceFactory;

    /**
     * Package-visible so NotifyReadyRunnable and NotifyErrorRunnable can call it on the main
     * thread.
     */
    final ManifestCallback listener;

    private final Context appContext;

    private final Handler workerHandler;

    private final Handler mainHandler;

    /**
     * Null when a looper was supplied; quitWorker then leaves that looper running.
     */
    private final HandlerThread workerThread;

    private final Bundle extras;

    ManifestLoader(Context context, HeaderDataSourceFactory dataSourceFactory, ManifestCallback listener, Bundle extras, Looper looper) {
        this.appContext = context.getApplicationContext();
        this.extras = extras;
        if (looper == null) {
            workerThread = new HandlerThread("downloads", 4);
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper(), this);
        } else {
            workerThread = null;
            workerHandler = new Handler(looper, this);
        }
        this.dataSourceFactory = dataSourceFactory;
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void quitWorker() {
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    private void closeSource(DataSource source) {
        if (source != null) {
            try {
                source.close();
            } catch (IOException ex) {
                // ignore close failures
            }
        }
    }

    private void notifyError(Exception ex) {
        // The post goes to the main looper, so quitting the worker thread right afterwards does
        // not cancel it.
        mainHandler.post(new NotifyErrorRunnable(this, ex));
        quitWorker();
    }

    private void notifySuccess(Download download) {
        mainHandler.post(new NotifyReadyRunnable(this, download));
        quitWorker();
    }


    /**
     * Each target from each downloadable plugin becomes a chunk with media type 4 and the target's
     * priority and size. Its filePath holds the target's name rather than a resolved path.
     */
    private DownloadChunk[] createTracks(Download download) {
        List<DownloadChunk> chunks = new ArrayList<>();
        for (SourceFactory factory : PlayerSDK.getDownloadablePlugins()) {
            DownloadTarget[] targetInformation = factory.createSources(download.getRemoteUrl(), download.getLocalBaseFolder(), extras);
            if (targetInformation != null) {
                for (DownloadTarget targetInformation1 : targetInformation) {
                    final DownloadChunk chunk = new DownloadChunk(targetInformation1.uri, 4, targetInformation1.priority, -1, -1, 0, targetInformation1.sizeBytes);
                    // chunkIndex is filled with the download's next sequence number, as
                    // resolveOutputs does for the manifest chunk.
                    chunk.chunkIndex = download.nextSequence();
                    chunk.filePath = targetInformation1.name;
                    chunks.add(chunk);
                }
            }
        }
        DownloadChunk[] result = null;
        // Returns null rather than an empty array when no plugin yields targets; loadManifest
        // checks for this.
        if (chunks.size() != 0) {
            result = new DownloadChunk[chunks.size()];
            chunks.toArray(result);
        }
        return result;
    }

    private void loadManifest(String url) {
        DataSource source = null;
        try {
            // Wait for the initialization of the sdk
            PlayerSDK.waitForInit();
            source = dataSourceFactory.createDataSource();

            Uri uri = Uri.parse(url);
            DataSpec spec = new DataSpec(uri);
            // The length returned by open travels with the stream into
            // CountingDataSourceInputStream.
            long length = source.open(spec);

            CountingDataSourceInputStream stream = new CountingDataSourceInputStream(source, length);
            Download download = listener.parseManifest(url, stream);
            DownloadChunk[] chunks = createTracks(download);
            if (chunks != null) {
                download.addChunks(chunks);
            }
            notifySuccess(download);
        } catch (Exception ex) {
            // Exceptions are passed on as they are, while other throwables, such as errors, are
            // wrapped in a RuntimeException. The finally block closes the source on every path,
            // including when open threw.
            notifyError(ex);
        } catch (Throwable throwable) {
            notifyError(new RuntimeException("Unable to initialize SDK!", throwable));
        } finally {
            closeSource(source);
        }
    }

    /**
     * Posts message 0 carrying the URL, so loadManifest runs on the worker handler's looper rather
     * than the caller's.
     */
    void requestLoad(String url) {
        Message message = workerHandler.obtainMessage(0);
        message.obj = url;
        message.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only message 0 triggers a load; any other message is still reported as handled.
        switch (message.what) {
            case 0:
                loadManifest((String) message.obj);
                return true;
        }
        return true;
    }

    public interface ManifestCallback {
        Download parseManifest(String remoteUrl, CountingDataSourceInputStream stream) throws IOException, InterruptedException;

        void onManifestLoaded(Download download);

        void onError(Exception e);
    }


}
