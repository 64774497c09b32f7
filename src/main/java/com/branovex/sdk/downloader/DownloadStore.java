/*
 * Keeps Download objects in a concurrent in-memory map backed on disk by one protobuf record per
 * download and an index file, storage.dat, listing the known ids in order. Saving maps a Download
 * through MediaInfoMapper to a DownloadInfo record, adds its id to the index and rewrites both
 * files; reads check the map first and cache anything loaded from disk. A fair read-write lock
 * guards the index and files: lookups take the read lock and changes the write lock, and private
 * helpers take a lock flag so callers already holding the write lock skip relocking.
 */
package com.branovex.sdk.downloader;

import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.google.protobuf.nano.MessageNano;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * {@link DownloadStore} protects writes and serialises access to Downloads.
 */
class DownloadStore {

    /**
     * Fair mode hands the lock out in roughly arrival order. The lock is reentrant: a thread
     * holding the write lock may also take the read lock, as getMetadata does, but a reader cannot
     * upgrade to the write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    private final File directory;
    private final Map<String, Download> downloads;
    /**
     * In-memory index of download ids; null until getMetadata first loads it.
     */
    private volatile StringListMessage metadata;

    DownloadStore(File directory) {
        this.directory = directory;
        downloads = new ConcurrentHashMap<String, Download>();
    }

    /**
     * With persist, saveRecord first writes the record and index under its own lock; the download
     * is then cached and its id added to the in-memory index, where it already is in that case.
     * Without persist nothing reaches disk. lock false means the caller already holds the write
     * lock.
     */
    private void saveDownload(Download download, boolean lock, boolean persist) throws IOException {
        if (persist) {
            DownloadInfo jobDto = MediaInfoMapper.toJobDto(download);
            saveRecord(jobDto, lock, true);
        }

        if (lock) {
            writeLock.lock();
        }

        downloads.put(download.getDownloadId(), download);
        try {
            StringListMessage metadata = getMetadata();
            metadata.values = addId(metadata.values, download.getDownloadId());
        } finally {
            if (lock) {
                writeLock.unlock();
            }
        }
    }

    private void saveRecord(DownloadInfo jobDto, boolean lock, boolean writeMeta) throws IOException {
        if (lock) {
            writeLock.lock();
        }

        try {
            StringListMessage metadata = getMetadata();
            metadata.values = addId(metadata.values, jobDto.downloadId);
            if (writeMeta) {
                // The record is written before the index; if it throws, saveMetadata is skipped,
                // though the in-memory index already lists the id.
                writeMessage(jobDto, getRecordFile(jobDto.downloadId));
                saveMetadata();
            }
        } finally {
            if (lock) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Overwrites the file with the message bytes; the stream is closed even when writing fails,
     * and write or flush errors reach the caller.
     */
    private void writeMessage(MessageNano message, File file) throws IOException {
        byte[] m = MessageNano.toByteArray(message);
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            stream.write(m);
            stream.flush();
        } finally {
            IoUtil.closeQuietly(stream);
        }
    }

    private byte[] readFileBytes(File file) throws IOException {
        return IoUtil.readBytes(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * Appends id only when absent and otherwise returns the same array: [a, b] plus c gives [a, b,
     * c], plus a gives [a, b] unchanged, so the index holds no duplicates.
     */
    private static String[] addId(String[] ids, String id) {
        int existing = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) {
                existing = i;
                break;
            }
        }
        if (existing < 0) {
            String[] n = new String[ids.length + 1];
            System.arraycopy(ids, 0, n, 0, ids.length);
            n[n.length - 1] = id;
            return n;
        }
        return ids;
    }

    /**
     * Copies around the first match: removing b from [a, b, c] copies one element before it and 3
     * - 1 - 1 = 1 after it, giving [a, c]. A missing id returns the array unchanged.
     */
    private static String[] removeId(String[] ids, String id) {
        int existing = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) {
                existing = i;
                break;
            }
        }
        if (existing >= 0) {
            String[] n = new String[ids.length - 1];
            System.arraycopy(ids, 0, n, 0, existing);
            System.arraycopy(ids, existing + 1, n, existing, ids.length - existing - 1);
            return n;
        }
        return ids;
    }

    /**
     * Loads storage.dat once under the read lock; a missing file or a read error leaves an empty
     * index, and read errors are only logged. Two threads may load at once, but the synchronized
     * check keeps whichever finished first, so every caller sees one instance.
     */
    private StringListMessage getMetadata() {
        if (metadata == null) {

            readLock.lock();
            try {
                StringListMessage loaded = new StringListMessage();
                File metaFile = new File(directory, "storage.dat");
                if (metaFile.exists()) {
                    try {
                        byte[] bytes = readFileBytes(metaFile);
                        MessageNano.mergeFrom(loaded, bytes);
                    } catch (IOException e) {
                        Logger.error("ContentValues", "Error while loading storage meta-data: " + e.getMessage(), e);
                    }
                }
                synchronized (this) {
                    if (metadata == null) {
                        metadata = loaded;
                    }
                }

            } finally {
                readLock.unlock();
            }
        }
        return metadata;
    }

    /**
     * Returns null for a missing or empty file; a record that fails to parse throws.
     */
    private DownloadInfo loadRecord(String downloadId) throws IOException {
        File f = getRecordFile(downloadId);
        if (!f.exists()) {
            return null;
        }

        byte[] bytes = readFileBytes(f);
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        return DownloadInfo.parseFrom(bytes);
    }

    /**
     * Writes the whole current index, loading it first if needed.
     */
    private void saveMetadata() throws IOException {
        writeMessage(getMetadata(), new File(directory, "storage.dat"));
    }

    /**
     * Scans ids in index order and returns the first match. Cached downloads are compared by
     * getState, stored records by their state field, and records loaded here are cached. A
     * matching record that maps to null returns null without scanning further.
     */
    Download findByState(int state) throws IOException {
        readLock.lock();
        try {
            StringListMessage data = getMetadata();

            for (String id : data.values) {
                Download download = downloads.get(id);
                if (download != null) {
                    if (download.getState() == state) {
                        return download;
                    }
                } else {
                    // An unparsable record throws here and ends the scan.
                    DownloadInfo jobDto = loadRecord(id);
                    if (jobDto != null && jobDto.state == state) {
                        Download job = MediaInfoMapper.toJobModel(jobDto);
                        if (job != null) {
                            downloads.put(id, job);
                        }
                        return job;
                    }
                }

            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Walks the index in order without holding a lock across the loop; each getDownload locks for
     * itself, and ids that yield no Download are left out.
     */
    List<Download> getAllDownloads() throws IOException {
        List<Download> list = new ArrayList<Download>();
        StringListMessage data = getMetadata();
        for (String id : data.values) {
            Download download = getDownload(id);
            if (download != null) {
                list.add(download);
            }
        }
        return list;
    }

    /**
     * The download is cached under one write-lock hold and persisted under another, so other
     * threads may find it in the map before its record is on disk.
     */
    void save(Download download) throws IOException {
        if (download == null) {
            throw new NullPointerException("NULL download can not be persisted");
        }

        writeLock.lock();
        try {
            downloads.put(download.getDownloadId(), download);
        } finally {
            writeLock.unlock();
        }

        saveDownload(download, true, true);
    }

    /**
     * Marks the chunk on the cached model, if any, and on the record, then rewrites the record and
     * index; an out-of-range index changes nothing, but the files are still rewritten. saveRecord
     * gets lock false because the write lock is already held here.
     */
    void markChunkDone(String downloadId, int chunkIndex) throws IOException {
        writeLock.lock();
        try {
            Download download = downloads.get(downloadId);
            DownloadInfo jobDto;
            if (download != null) {
                if ((chunkIndex >= 0) && (download.getChunks() != null) && (chunkIndex < download.getChunks().length)) {
                    download.getChunks()[chunkIndex].completed = true;
                }
                jobDto = MediaInfoMapper.toJobDto(download);
            } else {
                jobDto = loadRecord(downloadId);
            }
            if (jobDto != null) {
                if ((chunkIndex >= 0) && (chunkIndex < jobDto.segments.length)) {
                    jobDto.segments[chunkIndex].completed = true;
                }
                saveRecord(jobDto, false, true);
            }
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Sets total size to the declared size plus size, e.g. declared 1000 and size 200 gives 1200.
     * The write lock is always taken; with writeMeta false only memory is updated.
     */
    void addProgress(String downloadId, boolean writeMeta, int size) throws IOException {
        boolean locked = false;
        try {
            // The write lock is taken only once a download is found; for an unknown id nothing
            // changes, and the read lock used inside getDownload is already released.
            Download download = getDownload(downloadId);
            if (download != null) {
                writeLock.lock();
                locked = true;
                download.setTotalSize(download.getDeclaredSize() + size);
                // lock false because the write lock is already held; writeMeta decides whether the
                // record and index are rewritten.
                saveDownload(download, false, writeMeta);
            }
        } finally {
            if (locked) {
                writeLock.unlock();
            }
        }
    }

    /**
     * The cache entry always goes, but the id leaves the index, and the index is saved, only when
     * a record file existed and was deleted; otherwise false is returned and the id stays indexed.
     */
    boolean remove(String downloadId) throws IOException {
        writeLock.lock();
        try {
            downloads.remove(downloadId);
            boolean result = false;
            File file = getRecordFile(downloadId);
            if (file.exists()) {
                result = file.delete();
            }
            if (result) {
                StringListMessage metadata = getMetadata();
                metadata.values = removeId(metadata.values, downloadId);
                saveMetadata();
            }
            return result;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Cached downloads return without locking; otherwise the record is loaded under the read lock
     * and cached if it maps to a Download. Since the read lock is shared, two threads may load the
     * same id and the later put wins.
     */
    Download getDownload(String downloadId) throws IOException {
        boolean locked = false;
        try {
            Download download = downloads.get(downloadId);
            if (download != null) {
                return download;
            }

            locked = true;
            readLock.lock();

            DownloadInfo jobDto = loadRecord(downloadId);
            download = MediaInfoMapper.toJobModel(jobDto);
            if (download != null) {
                downloads.put(downloadId, download);
            }
            return download;
        } finally {
            if (locked) {
                readLock.unlock();
            }
        }
    }

    /**
     * Writes the index without a lock, then persists each cached download, each of which rewrites
     * its record and the index again.
     */
    void saveAll() throws IOException {
        saveMetadata();
        for (Download download : downloads.values()) {
            saveDownload(download, true, true);
        }
    }

    /**
     * For an uncached download whose stored state already equals newState, nothing is written.
     */
    void setState(String downloadId, int newState) throws IOException {
        writeLock.lock();
        try {
            Download download = downloads.get(downloadId);
            DownloadInfo jobDto;
            if (download != null) {
                // A cached download is updated even when its state already equals newState, and
                // its record is then rewritten.
                download.setState(newState);
                jobDto = MediaInfoMapper.toJobDto(download);
            } else {
                jobDto = loadRecord(downloadId);
                if (jobDto != null) {
                    if (jobDto.state == newState) {
                        return;
                    }
                }
            }
            // With neither a cached download nor a record, nothing is written.
            if (jobDto != null) {
                jobDto.state = newState;
                saveRecord(jobDto, false, true);
            }

        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The id is used as the file name: id abc maps to abc.dat in the store directory.
     */
    File getRecordFile(String downloadId) {
        return new File(directory, downloadId + ".dat");
    }
}
