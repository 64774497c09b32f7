/*
 * Download request for a single file at a URL. The constructor reads the URL, id, target folder
 * and DRM configuration from the bundle. start applies the request parameters to the data source
 * factory and hands the URL to a ManifestLoader with this object as callback. The loader calls
 * parseManifest to build a one-chunk Download, and onManifestLoaded or onError forward the result
 * to the callback passed to start.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.HeaderDataSourceFactory;

import java.io.File;
import java.io.IOException;

class UrlDownloadTask extends DownloadRequest implements ManifestLoader.ManifestCallback {

    private final String downloadId;
    private final String downloadFolder;
    private final Looper looper;
    private final boolean allowResume;
    private final DrmConfiguration drmConfig;
    private String url;

    private DownloadRequest.DownloadCallback listener;

    private Context context;
    private HeaderDataSourceFactory dataSourceFactory;

    private ManifestLoader loader;

    UrlDownloadTask(Bundle bundle, boolean allowResume) {
        this(bundle, allowResume, null);
    }


    /**
     * A null looper, as passed by the two-argument constructor, is forwarded unchanged to
     * ManifestLoader.
     */
    UrlDownloadTask(Bundle bundle, boolean allowResume, Looper looper) {
        super(bundle);

        url = bundle.getString("INTENT_URL");
        downloadId = bundle.getString("INTENT_DOWNLOAD_ID");
        downloadFolder = bundle.getString("INTENT_DOWNLOAD_FOLDER");
        drmConfig = bundle.getParcelable("INTENT_DRM_CONFIGURATION");


        this.allowResume = allowResume;
        this.looper = looper;
    }

    @Override
    public Download parseManifest(final String url, CountingDataSourceInputStream manifest) throws IOException, InterruptedException {
        // Uses the url the loader passes in, not the field, so that value is the one stored in the
        // Download.
        final Download download = new Download(downloadId, url, new File(downloadFolder), false);
        download.setContentInfo(drmConfig);
        final Uri sourceUri = Uri.parse(url);
        final DownloadChunk mainChunk = new DownloadChunk(sourceUri, 3,
                -1, -1, -1, 0, manifest.getLength());
        // The single chunk is numbered from the download's own sequence and placed on track 0.
        mainChunk.chunkIndex = download.nextSequence();
        mainChunk.trackIndex = 0;
        // Example: a URL whose path ends in a/b/video.mp4 saves to the download folder plus
        // /video.mp4.
        mainChunk.filePath = downloadFolder + "/" + sourceUri.getLastPathSegment();
        // Progress is reported only when the loaded length is positive.
        mainChunk.reportProgress = manifest.getLength() > 0;
        download.setChunks(new DownloadChunk[]{
                mainChunk
        });
        download.setLocalPath(mainChunk.filePath);
        download.setContentType(3);
        return download;
    }

    @Override
    void start(Context context, HeaderDataSourceFactory dataSourceFactory, DownloadCallback callback) {
        // Parameters are applied before the factory is stored and used by the loader.
        applyParams(dataSourceFactory);
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.listener = callback;
        loader = new ManifestLoader(context, dataSourceFactory, this, extras, looper);
        loader.requestLoad(url);
    }



    @Override
    public void onManifestLoaded(Download download) {
        if(listener != null) {
            // Subtitles are added only when a listener exists; without one the result is dropped.
            addSubtitles(download);
            listener.onSuccess(download);
        }
    }

    @Override
    public void onError(Exception e) {
        if(listener != null) {
            listener.onError(e);
        }
    }
}
