/*
 * Provides seek thumbnails from a single BIF file. A request for a time either starts a frame task
 * at once or is parked as the one pending request until the index holds that frame's bytes. The
 * first request submits a BifLoadTask on the index executor. BifIndex.parse reads the header, then
 * the offset table, then each image in order, and after every image calls deliverPending so a
 * parked request whose time is now covered is resubmitted. Frame tasks run on their own
 * single-thread executor, and the loader's lock guards the pending request while BifIndex keeps a
 * separate lock for its frame array.
 */
package com.branovex.thumbnail;

import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.datasource.DownloadTarget;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BifThumbnailLoader implements ThumbnailProvider {
    final PlayerController player;
    final Uri uri;
    /**
     * Single thread that parses the BIF data; requestThumbnail submits to it only once, guarded by
     * started.
     */
    final ExecutorService indexExecutor;
    /**
     * Single thread for frame tasks, so frame tasks run one at a time in the order they were
     * submitted.
     */
    final ExecutorService loadExecutor;
    /**
     * Set on the first request so the index load is submitted only once.
     */
    private boolean started;
    /**
     * Null until assigned by the load; while it is null every request is parked as pending.
     */
    BifIndex index;

    /**
     * Time of the single parked request, -1 when there is none; a newer request replaces an older
     * one, so only the latest position is served once data arrives.
     */
    private long pendingTimeUs = -1;
    private ThumbnailProvider.Callback pendingCallback;
    /**
     * Guards pendingTimeUs, pendingCallback and the read of index in requestThumbnail.
     */
    final Object lock = new Object();
    ThumbnailSource dataSource;

    public BifThumbnailLoader(ThumbnailSource source, PlayerController player, Uri uri) {
        this.dataSource = source;
        this.uri = uri;
        this.player = player;
        this.indexExecutor = Util.newSingleThreadExecutor("Thumbnail-Loader");
        this.loadExecutor = Util.newSingleThreadExecutor("Thumbnail-Provider");

        if(player != null) {
            player.addListener(new BifReleaseListener(this, source));
        }
    }

    /**
     * Called with each loaded frame's start time. It hands over the parked request when its time
     * is at or before that frame, or for any time when loadedTimeUs is negative. Example: pending
     * 12,000,000 µs with frames loading at 10,000,000 and then 15,000,000: the first call keeps
     * waiting and the second resubmits. Pending state is cleared before requestThumbnail re-enters
     * the same lock (Java monitors are reentrant) and either submits a frame task or parks the
     * request again.
     */
    final void deliverPending(long loadedTimeUs) {
        synchronized (lock) {
            if ((this.pendingCallback != null) && (pendingTimeUs >= 0)) {
                boolean deliver = loadedTimeUs < 0 || pendingTimeUs <= loadedTimeUs;
                if (deliver) {
                    final long timeUs = pendingTimeUs;
                    final ThumbnailProvider.Callback callback = pendingCallback;
                    pendingTimeUs = -1;
                    pendingCallback = null;
                    requestThumbnail(timeUs, callback);
                }
            }
        }
    }

    @Override
    public void requestThumbnail(long timeUs, Callback frameCallback) {
        // The first request of any kind starts the index load; later requests only check the
        // index.
        if(!started) {
            started = true;
            indexExecutor.submit(new BifLoadTask(this));
        }
        synchronized (lock) {
            // The request is parked when the index is missing or the covering frame has no bytes
            // yet, and deliverPending resubmits it later. Parking overwrites any earlier parked
            // request, whose callback then never fires.
            if((index == null) || !index.hasFrameAt(timeUs)) {
                this.pendingCallback = frameCallback;
                this.pendingTimeUs = timeUs;
                return;
            }
        }

        // Submitted outside the lock, so frame work never runs while holding it.
        loadExecutor.submit(new BifFrameTask(this, timeUs, frameCallback));
    }

    @Override
    public DownloadTarget[] prepareSources(String baseDir, File customLocation, Bundle trackExtras) {
        try {
            ThumbnailTrack thumbnailTrack = (ThumbnailTrack) trackExtras.getParcelable("com.branovex.thumbnail.data");
            // Missing track data counts as not relative.
            final boolean urlRelative = thumbnailTrack != null && thumbnailTrack.isUrlRelative();

            DownloadTarget target = new DownloadTarget();
            target.sizeBytes = -1L;
            target.priority = 4;
            target.uri = this.uri;
            target.name = DownloadTarget.resolveFile(this.uri, customLocation, baseDir, urlRelative).toString();

            return new DownloadTarget[] { target};
        } catch(Exception e) {
            Logger.error("MediaCodecInfo", "Error while loading index to generate downloadable resources");
        }

        return null;
    }

    /**
     * One image: its byte range [startOffset, endOffset) in the file, its start time in
     * microseconds, and its bytes once parse has read them. Fields change under BifIndex.lock.
     */
    static class BifFrame {
        long startOffset;
        long endOffset;
        long startTime;
        byte[] data;

        private BifFrame() {}
    }

    /** Reads values from the stream. 32 bit numbers are little-endian, readLong() is big-endian **/
    private static class BifReader {
        private final InputStream stream;

        private BifReader(InputStream stream) {
            this.stream = stream;
        }

        /**
         * Returns one byte, 0 to 255. End of stream throws here, so every fixed-size read below
         * either completes or fails.
         */
        private int readByte() throws IOException {
            int b = stream.read();
            if(b == -1) {
                // Stream closed. Unexpected while reading
                throw new IOException("Unexpected end of stream while parsing Bif Data");
            }
            return b;
        }

        /**
         * Example: bytes 01 02 00 00 give 0x0201 = 513.
         */
        int readInt() throws IOException {
            return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8) |
                    ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24);
        }

        int readFully(byte[] output, int offset, int length) throws IOException {
            int read = stream.read(output, offset, length);
            int totalReads = read;
            while((totalReads < length) && (read != -1)) {
                read = stream.read(output, totalReads, length - totalReads);
                totalReads += read;
            }
            return totalReads;
        }

        /** Reads up to length bytes, growing the output only as data arrives from the stream **/
        private byte[] readBytes(int length) throws IOException {
            final byte[] chunk = new byte[8192];
            // Initial capacity is capped at one chunk, so a huge length read from a bad header
            // does not allocate up front.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
            int remaining = length;
            while (remaining > 0) {
                int read = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                // An early end of stream stops the loop; the result is then shorter than length,
                // which parse reports as an error.
                if (read == -1) {
                    break;
                }
                out.write(chunk, 0, read);
                remaining -= read;
            }
            return out.toByteArray();
        }

        /**
         * Returns the count the stream actually skipped, which can be less than count.
         */
        long skip(int count) throws IOException {
            return stream.skip(count);
        }

        /**
         * Example: bytes FF FF FF FF give 4294967295 rather than -1.
         */
        long readUInt32() throws IOException {
            // Reads a 32bit integer, and returns the unsigned value as a long
            return (readByte() & 0xFFL) | ((readByte() & 0xFFL) << 8) |
            ((readByte() & 0xFFL) << 16) | ((readByte() & 0xFFL) << 24);
        }

        long readLong() throws IOException {
            return ((readByte() & 0xFFL) << 56) | ((readByte() & 0xFFL) << 48) |
                    ((readByte() & 0xFFL) << 40) | ((readByte() & 0xFFL) << 32) |
                    ((readByte() & 0xFFL) << 24) | ((readByte() & 0xFFL) << 16) |
                    ((readByte() & 0xFFL) << 8) | (readByte() & 0xFFL);
        }
    }

    /**
     * Frame table built by parse. The frames array becomes visible as soon as the offset table is
     * read and each frame's data is filled in later, so lookups for early frames can succeed while
     * later ones are still loading.
     */
    static class BifIndex {
        private BifFrame[] frames;
        private final Object lock = new Object();

        /**
         * Returns the last frame starting at or before timeUs; earlier times get the first frame
         * and later times the last. With requireData the frame also needs its bytes. Example with
         * starts 0, 10 s and 20 s: 15 s stops at i=2 (20 s > 15 s) and returns frames[1]; 25 s
         * runs to i=3, where Math.min keeps the index in range, and returns frames[2]. An empty
         * array or a null slot gives null.
         */
        BifFrame findFrame(long timeUs, boolean requireData) {
            synchronized (lock) {
                if(frames == null) {
                    // Not loaded yet
                    return null;
                }
                for(int i=1;i<=frames.length;i++) {
                    BifFrame frame = frames[Math.min(i, frames.length - 1)];
                    if(frame == null) {
                        // Frame not loaded yet
                        return null;
                    }
                    // The frame before the first one after timeUs, or the last frame
                    if(i == frames.length || frame.startTime > timeUs) {
                        final BifFrame prev = frames[i - 1];
                        if((prev == null) || (requireData && (prev.data == null))) {
                            // Thumbnail not loaded
                            return null;
                        }
                        return prev;
                    }
                }
                // Not found or not loaded
                return null;
            }
        }

        /**
         * Reads the header, then imageCount + 1 table entries of two little-endian 32-bit values,
         * then the images back to back in table order. Each image's length is the gap to the next
         * entry's offset, and the extra last entry only marks where the final image ends. Images
         * are read from the current stream position, so offsets only give lengths and are never
         * used to seek. When deliverPending is non-null it gets each frame's start time once that
         * frame's bytes are stored.
         */
        public void parse(InputStream in, BifThumbnailLoader deliverPending) throws IOException {
            BifReader reader = new BifReader(in);
            // Binary file format is 64 byte header (
            // followed by 8 byte entries
            //reserved/magic  8 bytes - 0x89 0x42 0x49
            //version         4 bytes
            //image count     4 bytes
            //interval        4 bytes - milliseconds between frames
            //Reserved        44 bytes

            long magic = reader.readLong();
            // The first 8 bytes, read big-endian, must match exactly or parsing stops before
            // anything is allocated.
            if(magic != -8556195776835216886L) {
                throw new IOException("Not a BIF file!");
            }

            // Version, currently unused
            reader.readInt();

            long imageCount = reader.readUInt32();
            // Counts that do not fit an int are refused, since frames are indexed by int below.
            if(imageCount >= Integer.MAX_VALUE) {
                throw new IOException("Invalid BIF image count " + imageCount);
            }
            long interval = reader.readUInt32();
            if(interval == 0) {
                // Default to seconds in case it's not set
                interval = 1000;
            }
            reader.skip(44);
            // Prepare the index
            List<BifFrame> entries = new ArrayList<>();
            BifFrame previous = null;

            // Build out the index data. Stop generating time stamps when we have imageCount frames
            for (long i = 0; i <= imageCount; i++) {
                // Start time in micro seconds
                BifFrame thisFrame = new BifFrame();
                // Stored value times interval in ms times 1000 gives microseconds; with interval
                // 500 a stored 4 becomes 2,000,000 µs.
                thisFrame.startTime = reader.readUInt32() * interval * 1000;
                thisFrame.startOffset = reader.readUInt32();
                if (previous != null) {
                    long size = thisFrame.startOffset - previous.startOffset;
                    // Offsets may not go backwards, and a single image must fit an int length.
                    if (size < 0 || size > Integer.MAX_VALUE) {
                        throw new IOException("Invalid BIF frame offset " + thisFrame.startOffset);
                    }
                    previous.endOffset = thisFrame.startOffset;
                }
                if (i < imageCount) {
                    // The last entry is a dummy frame with startOffset set to the end of the file data
                    entries.add(thisFrame);
                }
                previous = thisFrame;
            }

            // The table is published before any image is read, so findFrame sees frames with null
            // data until they load.
            synchronized (lock) {
                this.frames = entries.toArray(new BifFrame[0]);
            }

            for(int i=0;i<imageCount;i++) {
                final BifFrame frame;
                final int length;
                final long startTime;
                // Fields are copied under the lock and the image is read outside it, so lookups
                // are not blocked by I/O.
                synchronized (lock) {
                    frame = frames[i];
                    length = (int) (frame.endOffset - frame.startOffset);
                    startTime = frame.startTime;
                }

                // Load the data in
                final byte[] data = reader.readBytes(length);
                // A short read means the file ended early; parse throws, and the remaining frames
                // keep null data.
                if(data.length != length) {
                    throw new IOException("Was expecting to read "+length+" but got "+data.length);
                }
                synchronized (lock) {
                    frame.data = data;
                }
                if(deliverPending != null) {
                    deliverPending.deliverPending(startTime);
                }
            }
        }

        /**
         * Parses a whole BIF held in memory, with no pending request to notify.
         */
        void parseBytes(byte[] data) throws IOException {
            parse(new ByteArrayInputStream(data), null);
        }

        /**
         * True only when the frame covering timeUs has its bytes loaded.
         */
        boolean hasFrameAt(long timeUs) {
            return findFrame(timeUs, true) != null;
        }
    }
}
