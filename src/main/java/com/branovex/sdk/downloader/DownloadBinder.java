/*
 * Exposes the download service's operations to bound clients, mostly by passing each call straight
 * to the service it was created with. Saving a download is the one step that combines several
 * actions: subtitle chunks are appended to the download, the record is stored, and only then, if
 * asked, is the download started by its id.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.BaseTrack;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Binder of the {@link DownloadService}.
 */
public class DownloadBinder extends Binder {

    private final DownloadService service;

    DownloadBinder(DownloadService service) {
        this.service = service;
    }

    /**
     * Builds one chunk for each selected subtitle track, numbers it with the download's next
     * sequence value and gives it a file path under the download's local base folder. All of them
     * are then appended in a single addChunks call. Every text track is cast to SubtitleTrack. A
     * null or empty track array, or no selected track, adds nothing.
     */
    private void addTrackChunks(Download download) {
        BaseTrack[] textTracks = download.getSelectedTextTracks();
        if(textTracks != null && textTracks.length > 0) {
            List<DownloadChunk> chunks = new LinkedList<>();
            for(BaseTrack baseTrack : textTracks) {
                SubtitleTrack track2 = (SubtitleTrack) baseTrack;
                if(track2.isSelected()) {
                    DownloadChunk chunk = new DownloadChunk(Uri.parse(track2.getUrl()), 2,
                            2, -1L, -1L, 0L, -1L);
                    chunk.trackIndex = track2.getTrackIndex();
                    chunk.chunkIndex = download.nextSequence();
                    File f = DownloadChunk.getFile(chunk, download.getLocalBaseFolder().getAbsolutePath(), "");
                    chunk.filePath = f.getAbsolutePath();
                    chunks.add(chunk);
                }
            }
            if(chunks.size() > 0) {
                DownloadChunk[] allChunks = new DownloadChunk[chunks.size()];
                chunks.toArray(allChunks);
                download.addChunks(allChunks);
            }
        }
    }

    public static void configureDownload(Download download, DrmConfiguration drmConfiguration, DrmLicenseLoader.LicenseLoaderListener listener) {
        DownloadService.configureDownload(download, drmConfiguration, listener);
    }

    public List<Download> getDownloads() throws IOException {
        return service.getDownloads();
    }

    /**
     * A bundle that DownloadRequest.create cannot turn into a request is reported through the
     * callback's onError. The callback may be null, and ListenerForwarder also allows that on the
     * success path.
     */
    public void startDownloader(Context context, Bundle bundle, DownloadRequest.DownloadCallback callback) {
        DownloadRequest request = DownloadRequest.create(bundle);
        if(request != null) {
            request.start(context, service.getDataSource(), new ListenerForwarder(this, callback));
        } else {
            if(callback != null) {
                callback.onError(new Exception("No valid downloader found"));
            }
        }
    }

    public void saveDownload(Download download, boolean autoStart) throws IOException {
        // Chunks are added before saving, so the stored record already holds the subtitle chunks
        // when the download is started.
        addTrackChunks(download);
        service.saveDownload(download);
        if(autoStart) {
            service.startDownload(download.getDownloadId());
        }
    }

    public void deleteDownload(String downloadId) {
        service.removeDownload(downloadId);
    }

    public void pauseDownload(String downloadId) {
        service.pauseDownload(downloadId);
    }

    public void resumeDownload(String downloadId) {
        service.resumeDownload(downloadId);
    }
}
