/*
 * Serves the bytes of one entry inside a zip archive to ExoPlayer as a DataSource. open asks
 * ZipMetaReader to split the URI into an archive path and an entry name. It then takes the archive
 * from a static reference-counted cache shared by every instance, skips to the requested position
 * and works out how many bytes may be read. read drains the entry stream against that count, and
 * close gives the archive reference back. Calls go open, reads, then close, and listeners hear
 * transfer start, each chunk and transfer end in that order.
 */
package com.branovex.android.datasource;

import android.net.Uri;
import android.util.Pair;

import com.branovex.utils.IoUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDataSource implements DataSource {

    /**
     * Notified on open, on each read that returns data, and on close; null listeners are ignored
     * when added.
     */
    private final List<TransferListener> transferListeners = new ArrayList<>();
    private final boolean isNetwork;
    private boolean opened;
    private DataSpec dataSpec;

    public ZipDataSource(TransferListener listener) {
        this.isNetwork = false;
        if (listener != null) {
            this.transferListeners.add(listener);
        }
    }

    private InputStream inputStream;
    private String zipPath;
    private Uri uri;

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (transferListener != null) {
            transferListeners.add(transferListener);
        }
    }


    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public long open(DataSpec dataSpec) throws ZipDataSourceException {
        try {
            this.dataSpec = dataSpec;
            this.uri = dataSpec.uri;
            // A null pair means the URI maps to no archive, and this is reported as
            // FileNotFoundException.
            Pair<String, String> info = ZipMetaReader.findZipManifest(uri);
            if (info == null) {
                throw new FileNotFoundException("Zip file " + uri + " not found!");
            }
            this.zipPath = info.first;
            ZipFile zipFile = acquire(info.first);
            ZipEntry entry = zipFile.getEntry(info.second);
            if (entry == null) {
                throw new FileNotFoundException("Entry " + info.second + " not found in " + uri.getPath());
            }
            inputStream = zipFile.getInputStream(entry);
            skipToPosition(dataSpec);
            // With no requested length the rest of the entry is readable: an entry size of 1000
            // and position 200 give 800.
            if (dataSpec.length == C.LENGTH_UNSET) {
                bytesRemaining = entry.getSize() - dataSpec.position;
            } else {
                bytesRemaining = dataSpec.length;
            }
            // A position past the end, such as 1200 in a 1000-byte entry, leaves -200 and is
            // reported as EOFException.
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            IoUtil.closeQuietly(inputStream);
            inputStream = null;
            release(zipPath);
            zipPath = null;
            throw new ZipDataSourceException(e);
        }
        opened = true;
        for (TransferListener listener : transferListeners) {
            listener.onTransferStart(this, dataSpec, false);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] bytes, int readOffset, int readLength) throws ZipDataSourceException {
        // Once the count reaches zero, end of input is reported without touching the stream, even
        // if the entry holds more bytes.
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesRead = 0;
        try {
            // The read is capped by what remains: with 10 bytes left and readLength 4096, at most
            // 10 are requested. The int cast holds because the minimum never exceeds readLength.
            bytesRead = inputStream.read(bytes, readOffset, (int) Math.min(bytesRemaining,
                    readLength));
        } catch (IOException e) {
            throw new ZipDataSourceException(e);
        }
        // A -1 from the stream at its real end is passed back unchanged, and it neither alters the
        // count nor notifies listeners.
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
            for (TransferListener listener : transferListeners) {
                listener.onBytesTransferred(this, dataSpec, false, bytesRead);
            }

        }
        return bytesRead;
    }

    @Override
    public void close() throws ZipDataSourceException {
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            release(zipPath);
        } catch (IOException e) {
            throw new ZipDataSourceException(e);
        } finally {
            zipPath = null;
            inputStream = null;
            if (opened) {
                opened = false;
                for (TransferListener listener : transferListeners) {
                    listener.onTransferEnd(this, dataSpec, false);
                }
            }
        }
        dataSpec = null;
    }

    public static class ZipDataSourceException extends IOException {
        public ZipDataSourceException(IOException inner) {
            super(inner);
        }
    }

    /**
     * skip may move fewer bytes than asked, so it loops until the position is reached. A skip that
     * returns 0 while bytes remain raises an IOException instead of looping forever.
     */
    private void skipToPosition(DataSpec dataSpec) throws IOException {
        long bytesToSkip = dataSpec.position;
        long skip;
        while (bytesToSkip > 0) {
            skip = inputStream.skip(bytesToSkip);
            bytesToSkip -= skip;
            if (skip == 0 && bytesToSkip > 0) {
                throw new IOException("Unable to seek to position in " + uri);
            }
        }
    }

    private long bytesRemaining;

    private static class ZipFileHolder {
        ZipFile zipFile;
        int refCount;

        public ZipFileHolder(ZipFile zipFile) {
            this.zipFile = zipFile;
            this.refCount = 1;
        }
    }

    private final static Map<String, ZipFileHolder> openZipFiles = new HashMap<>();

    /**
     * Drops one reference. An unknown or null path does nothing. At zero the archive is closed,
     * ignoring close errors, and removed so that the next acquire reopens it.
     */
    private static void release(String path) {
        synchronized (openZipFiles) {
            ZipFileHolder holder = openZipFiles.get(path);
            if (holder == null) {
                return;
            }
            holder.refCount--;
            if (holder.refCount <= 0) {
                try {
                    holder.zipFile.close();
                } catch (IOException ignored) {
                }
                openZipFiles.remove(path);
            }
        }
    }

    /**
     * Returns the cached archive with one more reference, or opens a new one at count 1. If the
     * ZipFile constructor throws, nothing is cached.
     */
    private static ZipFile acquire(String path) throws IOException {
        synchronized (openZipFiles) {
            ZipFileHolder res = openZipFiles.get(path);
            if (res != null) {
                res.refCount++;
                return res.zipFile;
            }
            ZipFileHolder newHolder = new ZipFileHolder(new ZipFile(path));
            openZipFiles.put(path, newHolder);
            return newHolder.zipFile;
        }
    }
}
