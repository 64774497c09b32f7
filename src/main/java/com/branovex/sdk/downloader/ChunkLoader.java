/*
 * Downloads one chunk into a file on disk. If the final file is already there, the chunk is marked
 * done from the file's size. Otherwise the chunk's DataSpec is opened, the stream is copied into a
 * ".tmp" file and the file is renamed on success. While copying, progress goes to the
 * DownloadHandler in batches and free disk space is checked every 5 MiB. Cancellation can come
 * from another thread: it sets a flag and closes the streams under the same monitor that guards
 * each read. After a media type 3 chunk, track-selection info from the owning Download is saved
 * beside the temporary file.
 */
package com.branovex.sdk.downloader;

import com.branovex.android.datasource.DownloadInfo;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads a single {@link DownloadChunk} into its file.
 */
class ChunkLoader implements Loader.Loadable {
    /**
     * Shared by every ChunkLoader, so directory creation in createParentDirs runs one loader at a
     * time even when loaders run on different threads.
     */
    private static final Object LOCK = new Object();
    private final DataSource dataSource;
    private final String downloadId;
    /**
     * The download to which this chunk belongs.
     */
    private final Download download;
    private final DownloadChunk chunk;
    private final File finalFile;
    private final DownloadHandler progressListener;
    /**
     * Set by cancelLoad from another thread and polled after each read in downloadTo; it is
     * volatile so the loading thread sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Both streams are reassigned by each downloadTo call. They are closed by its finally block or
     * by cancelLoad, always while holding this object's monitor.
     */
    private CountingDataSourceInputStream reader;
    private RandomAccessFile output;

    ChunkLoader(DataSource dataSource, Download download,
                DownloadChunk chunk, DownloadHandler progressListener) {
        this.dataSource = dataSource;
        this.downloadId = download.getDownloadId();
        this.download = download;
        this.chunk = chunk;
        this.finalFile = new File(chunk.filePath);
        this.progressListener = progressListener;
    }

    public DownloadChunk getChunk() {
        return chunk;
    }

    public String getDownloadId() {
        return downloadId;
    }

    @Override
    public void cancelLoad() {
        cancelled = true;
        synchronized (this) {
            IoUtil.closeQuietly((Closeable) reader);
            IoUtil.closeQuietly(output);
        }
        if (finalFile.exists()) {
            if (!finalFile.delete()) {
                Logger.log("ChunkLoadable", "Cannot delete the chunk upon cancel: " + finalFile.toString());
            }

        }
    }

    @Override
    public void load() throws IOException, InterruptedException {
        // An existing final file means an earlier load finished and renamed it. The chunk is then
        // marked complete with its size taken from disk, and nothing is fetched.
        if (finalFile.exists()) {
            chunk.downloadedBytes = finalFile.length();
            chunk.inProgress = false;
            chunk.completed = true;
            chunk.alreadyDownloaded = true;
            return;
        }
        // Bytes go to a .tmp file first, so the final name only appears after the whole chunk has
        // been written and renamed.
        File outputFile = new File(chunk.filePath + ".tmp");
        try {
            downloadTo(outputFile);
        } catch (IOException | InterruptedException e) {
            try {
                // The data source is closed before rethrowing, so a failed or interrupted transfer
                // does not keep the source open. A close failure is only logged, so the original
                // exception still propagates.
                dataSource.close();
            } catch (IOException closeException) {
                Logger.log("ChunkLoadable", "Error while trying to safely close data source: " + closeException.getMessage());
            }
            throw e;
        }
        // Move the finished temporary file to its final name
        if (!outputFile.renameTo(finalFile)) {
            throw new IOException("Cannot rename " + outputFile.getAbsolutePath() + " to " + finalFile.getAbsolutePath()
                    + ", source: exists = " + outputFile.exists()
                    + " canonical path = " + outputFile.getCanonicalPath()
                    + " length = " + outputFile.length()
                    + " modified = " + outputFile.lastModified()
                    + ", target: exists = " + finalFile.exists()
                    + " canonical path = " + finalFile.getCanonicalPath()
                    + " length = " + finalFile.length()
                    + " modified = " + finalFile.lastModified()
            );
        }
    }

    @Override
    public String toString() {
        return downloadId + "::" + chunk.uri;
    }

    private void downloadTo(File outputFile) throws IOException, InterruptedException {
        BaseTrack[] selectedTracks = null;
        // Cleared so that the finally block and cancelLoad never act on streams left over from an
        // earlier call.
        output = null;
        reader = null;
        try {
            createParentDirs();
            DataSpec dataSpec = chunk.toDataSpec();
            try {
                dataSource.open(dataSpec);
            } catch (IOException e) {
                Logger.log("ChunkLoadable", "Error while opening " + dataSpec + ": " + e.getMessage());
                throw e;
            }
            reader = new CountingDataSourceInputStream(dataSource);
            byte[] buffer = new byte[4096];
            // The request starts at position plus the bytes already downloaded, and the file is
            // written from that same offset, so a retry resumes. For example, a chunk at position
            // 0 with 1000 bytes saved restarts both the request and the write at byte 1000.
            long dataToRead = dataSpec.position;

            output = new RandomAccessFile(outputFile, "rw");
            output.seek(dataToRead);
            int bytesRead;
            // totalBytesRead holds bytes not yet reported and resets after each 512 KiB report.
            // totalBytesReadInCheck holds bytes written since the last free-space check, and that
            // check runs once it reaches 5 MiB.
            int totalBytesRead = 0;
            int totalBytesReadInCheck = 0;
            int freeSpaceCheckThreshold = 5 * 1024 * 1024;
            do {
                try {
                    synchronized (this) {
                        // The read holds the monitor so that cancelLoad cannot close the reader in
                        // the middle of it.
                        bytesRead = reader.read(buffer);
                    }
                    if (bytesRead > 0) {
                        output.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        totalBytesReadInCheck += bytesRead;
                        chunk.downloadedBytes += bytesRead;
                        if (chunk.reportProgress && chunk.track != null) {
                            chunk.track.offsetUs += bytesRead;
                        }
                    }
                } catch (IOException e) {
                    // Bytes written before the error are still reported, with the final flag set,
                    // before the exception propagates.
                    if (chunk.reportProgress && totalBytesRead > 0) {
                        progressListener.requestProgressReport(downloadId, totalBytesRead, true);
                    }
                    throw e;
                }
                // Progress is sent in batches. When every read fills the 4096-byte buffer, a
                // report goes out after 128 reads (524288 bytes) and the counter restarts at zero.
                if (chunk.reportProgress && totalBytesRead >= 512 * 1024) {
                    progressListener.requestProgressReport(downloadId, totalBytesRead, false);
                    totalBytesRead = 0;
                }
                // Cancellation is raised as InterruptedException, so callers handle it the same
                // way as a thread interrupt.
                if (cancelled) {
                    if (chunk.reportProgress && totalBytesRead > 0) {
                        progressListener.requestProgressReport(downloadId, totalBytesRead, true);
                    }
                    throw new InterruptedException();
                }
                try {
                    checkInterrupted();
                } catch (InterruptedException e) {
                    if (chunk.reportProgress && totalBytesRead > 0) {
                        progressListener.requestProgressReport(downloadId, totalBytesRead, true);
                    }
                    throw e;
                }
                if (totalBytesReadInCheck >= freeSpaceCheckThreshold) {
                    // Free space is checked only once per 5 MiB written, not on every read.
                    // Running out of space reports pending progress and then fails the load with
                    // an IOException.
                    if (!DiskSpaceChecker.hasEnoughDiskSpace(outputFile.getParentFile())) {
                        if (chunk.reportProgress && totalBytesRead > 0) {
                            progressListener.requestProgressReport(downloadId, totalBytesRead, true);
                        }
                        throw new IOException(DiskSpaceChecker.notEnoughSpaceMessage);
                    }
                    totalBytesReadInCheck = 0;
                }
            } while (bytesRead > 0);
            // This is reached only after the whole stream has been written. The rename in load
            // still has to succeed afterwards.
            chunk.completed = true;

            if (chunk.reportProgress && totalBytesRead > 0) {
                progressListener.requestProgressReport(downloadId, totalBytesRead, true);
            }
            // After a media type 3 chunk, download info is saved beside the temporary file. It
            // holds the selected video level, the selected audio tracks, and the text tracks split
            // by their selected flag. Tracks that are not SubtitleTrack are left out of both lists,
            // and with no text tracks selectedTracks stays null.
            if (chunk.mediaType == 3) {
                BaseTrack[] tracks = download.getSelectedTextTracks();
                BaseTrack[] deselectedTracks = tracks;
                if (tracks != null && tracks.length > 0) {
                    List<BaseTrack> deselected = new LinkedList<>();
                    List<BaseTrack> selected = new LinkedList<>();
                    for (BaseTrack track : tracks) {
                        if (track instanceof SubtitleTrack) {
                            SubtitleTrack subtitleTrack = (SubtitleTrack) track;
                            if (!subtitleTrack.isSelected()) {
                                deselected.add(track);
                            } else {
                                selected.add(track);
                            }
                        }
                    }
                    deselectedTracks = new BaseTrack[deselected.size()];
                    deselected.toArray(deselectedTracks);
                    selectedTracks = new BaseTrack[selected.size()];
                    selected.toArray(selectedTracks);
                }
                DownloadInfo.save(
                        outputFile.getAbsolutePath(), new int[]{
                                download.getSelectedVideoLevel()
                        },
                        download.getSelectedAudioTracks(),
                        deselectedTracks,
                        selectedTracks);
            }
        } finally {
            // This runs on success and on failure alike, so a failed or cancelled chunk is no
            // longer marked in progress and selectChunk can pick it again.
            chunk.inProgress = false;
            synchronized (this) {
                IoUtil.closeQuietly(output);
                IoUtil.closeQuietly((Closeable) reader);
            }
        }
    }

    private void createParentDirs() throws IOException {
        File parentDir = finalFile.getParentFile();
        synchronized (LOCK) {
            // Because exists is checked first, mkdirs only runs for a missing folder, and its
            // false result counts as an error only in that case. The shared lock keeps two loaders
            // from racing between the check and the creation.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                throw new IOException("Unable to create folder: " + parentDir.getAbsolutePath());
            }
        }
    }

    private void checkInterrupted() throws InterruptedException {
        // Thread.interrupted also clears the thread's interrupt flag, so the interrupt is consumed
        // here and turned into an exception.
        if (Thread.interrupted()) {
            if (chunk != null) {
                chunk.inProgress = false;
            }
            throw new InterruptedException();
        }
    }

}
