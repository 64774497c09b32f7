/*
 * Puts a disk cache in front of another ThumbnailSource. openStream serves a URI from a file named
 * by the hash of the URI when that file exists. Otherwise it wraps the delegate's stream in
 * CacheWritingStream, which copies every byte read into a .part file and renames it to the cache
 * name only when the stream reaches its end. Every cache file looked up is recorded so release can
 * delete them when deleteOnRelease is set, and release and isReady are passed on to the delegate.
 */
package com.branovex.thumbnail;

import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple {@link ThumbnailSource} which caches the thumbnail files on disk, and delegates
 * other {@link ThumbnailSource} methods to this target.
 */
public class CachedThumbnailLoader implements ThumbnailSource {
    /**
     * Files looked up through this instance, guarded by the list's own monitor; only these are
     * deleted on release, not other files already in the directory.
     */
    private final List<File> cachedFiles = new ArrayList<>();
    private final ThumbnailSource delegate;
    private final boolean deleteOnRelease;
    private final File cacheDir;

    public CachedThumbnailLoader(ThumbnailSource delegate, File file, boolean deleteOnRelease) {
        if(delegate == null) {
            throw new NullPointerException("NULL delegate not permitted");
        }
        this.delegate = delegate;
        this.cacheDir = file;
        this.deleteOnRelease = deleteOnRelease;
    }

    public CachedThumbnailLoader(ThumbnailSource delegate, boolean deleteOnRelease) {
        // Uses a thumbnail-cache folder inside the app cache directory taken from PlayerSDK's
        // context.
        this(delegate,  new File(PlayerSDK.getContext().getCacheDir(), "thumbnail-cache"), deleteOnRelease);
    }

    /**
     * Missing files are ignored and a failed delete only logs, so release goes on to the remaining
     * files.
     */
    private static void deleteFile(File f) {
        if(!f.exists()) {
            return;
        }
        try {
            if (!f.delete()) {
                Logger.warn("CachedThumbnailLoader", "Unable to delete cache file " + f.getAbsolutePath());
            }
        } catch(Exception e) {
            Logger.error("CachedThumbnailLoader", "Error while deleting cache file "+f.getAbsolutePath());
        }
    }

    /**
     * Creates the directory on demand and records the file once; File equality compares paths, so
     * repeated lookups of one URI add a single entry.
     */
    private File cacheFileFor(Uri uri) {
        String name = hashKey(uri.toString());
        File file;
        synchronized (cachedFiles) {
            if (!cacheDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
            }
            file = new File(cacheDir, name);
            if (!cachedFiles.contains(file)) {
                cachedFiles.add(file);
            }
        }
        return file;
    }

    /**
     * Builds the name from the hex MD5 of the URI string. Integer.toHexString drops leading zeros,
     * so byte 0x0a adds just one digit and names vary in length. Subclasses can override the
     * naming.
     */
    protected String hashKey(String uri) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(uri.getBytes());
            byte[] md5bytes = digest.digest();
            StringBuilder out = new StringBuilder();
            for (byte md5byte : md5bytes) {
                int b = 0xFF & md5byte;
                out.append(Integer.toHexString(b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Use the hashCode as a fallback and try and save the file - MD5 should work
            // on almost every platform
            return Integer.toHexString(uri.hashCode());
        }
    }

    /**
     * The delegate is released first; cache files are removed only when deleteOnRelease is set.
     */
    @Override
    public void release() {
        delegate.release();
        if(deleteOnRelease) {
            synchronized (cachedFiles) {
                for (File f : cachedFiles) {
                    deleteFile(f);
                }
            }
        }
    }

    @Override
    public byte[] readBytes(Uri uri) throws Exception {
        // Goes through openStream, so byte reads follow the same cache rules as streams.
        InputStream stream = openStream(uri);
        return IoUtil.readBytes(stream);
    }

    @Override
    public InputStream openStream(Uri uri) throws Exception {
        File f = cacheFileFor(uri);
        // A cache file exists only after an earlier read reached end of stream, because only then
        // is the .part file renamed.
        if (f.exists()) {
            return new BufferedInputStream(new FileInputStream(f));
        } else {
            // Wrap the input and copy it to the cache location
            InputStream source = delegate.openStream(uri);
            return new CacheWritingStream(source, f);
        }
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    /** InputStream which writes all data to a OutputStream as it's being read **/
    private static class CacheWritingStream extends InputStream {
        /**
         * Scratch buffer used only by skip.
         */
        private final byte[] buffer = new byte[4096];
        private final File file;
        private final File partFile;
        private final InputStream source;
        /**
         * Opened lazily on the first byte, so an empty source never creates a .part file.
         */
        private OutputStream cacheOutput;
        /**
         * Set once end of stream is seen; close uses it to decide whether the .part file is
         * deleted.
         */
        private boolean complete;

        CacheWritingStream(InputStream source, File file) {
            this.source = source;
            this.file = file;
            this.partFile = new File(file.getPath() + ".part");
        }

        /**
         * Runs once at end of stream: it closes the part file and renames it into place, and
         * deletes it if the rename fails so no partial file is left behind.
         */
        private void finishCache() throws IOException {
            if (complete) {
                return;
            }
            complete = true;
            if (cacheOutput != null) {
                cacheOutput.close();
                cacheOutput = null;
                if (!partFile.renameTo(file)) {
                    CachedThumbnailLoader.deleteFile(partFile);
                }
            }
        }

        /**
         * Closes and deletes the partial file, then returns the exception so callers can write
         * throw abortCache(e).
         */
        private IOException abortCache(IOException e) throws IOException {
            IoUtil.closeQuietly(cacheOutput);
            // Delete partial files
            if(partFile.exists()) {
                partFile.delete();
            }
            return e;
        }

        OutputStream getCacheOutput() throws IOException {
            if (cacheOutput == null) {
                cacheOutput = new BufferedOutputStream(new FileOutputStream(partFile));
            }
            return cacheOutput;
        }

        /**
         * Closing before end of stream discards the partial copy, so a half-read stream never
         * becomes a cache entry.
         */
        @Override
        public void close() throws IOException {
            super.close();
            source.close();
            IoUtil.closeQuietly(cacheOutput);
            if(!complete) {
                // We get closed early (not fully downloaded)
                // Delete partial files
                if(partFile.exists()) {
                    CachedThumbnailLoader.deleteFile(partFile);
                }
            }
        }

        @Override
        public int read() throws IOException {
            // Each read copies exactly what it returns into the cache file; an I/O error on either
            // side removes the partial file and is rethrown.
            try {
                int read = source.read();
                if (read != -1) {
                    getCacheOutput().write(read);
                } else {
                    finishCache();
                }
                return read;
            } catch(IOException e) {
                throw abortCache(e);
            }
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            try {
                int read = source.read(buffer);
                if (read != -1) {
                    getCacheOutput().write(buffer, 0, read);
                } else {
                    finishCache();
                }
                return read;
            } catch(IOException e) {
                throw abortCache(e);
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                int read = source.read(buffer, offset, length);
                if (read != -1) {
                    getCacheOutput().write(buffer, offset, read);
                } else {
                    finishCache();
                }
                return read;
            } catch(IOException e) {
                throw abortCache(e);
            }
        }

        /**
         * Reads and caches the skipped bytes instead of skipping in the source, so the cache file
         * stays complete. Example: skipping 10000 reads 4096, 4096 and then 1808 bytes and returns
         * 10000; an earlier end of stream returns the shorter count and finishes the cache.
         */
        @Override
        public long skip(long byteCount) throws IOException {
            long amountRead = 0;
            try {
                int read = source.read(buffer, 0, (int) Math.min(buffer.length, byteCount - amountRead));
                while(read != -1) {
                    getCacheOutput().write(buffer, 0, read);
                    amountRead += read;
                    if(amountRead == byteCount) {
                        break;
                    }
                    if(amountRead > byteCount) {
                        throw new IOException("Error while skipping data. Was trying to skip "+byteCount+" but skipped "+amountRead);
                    }
                    read = source.read(buffer, 0, (int) Math.min(buffer.length, byteCount - amountRead));
                }
                if(read == -1) {
                    finishCache();
                }
            } catch(IOException e) {
                throw abortCache(e);
            }
            return amountRead;
        }
    }
}
