/*
 * Describes one downloadable piece of a download: its URI, start byte, length (-1 when unknown),
 * media and chunk type, and time range. It also holds progress fields that the owning Download and
 * the ChunkLoader both read and write. Chunks come from an ExoPlayer Chunk or a plain URL. getFile
 * maps the URL to a file that stays inside the target folder. toDataSpec builds the request that
 * resumes after the bytes already saved. compareTo orders chunks by media type, then chunk type,
 * then position.
 */
package com.branovex.sdk.downloader;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.branovex.utils.PathUtil;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;

class DownloadChunk implements Comparable<DownloadChunk> {
    final Uri uri;
    final long position;
    long length;
    /**
     * Advanced by the loading thread after each read and read by other threads, hence volatile.
     * toDataSpec uses it as the resume offset.
     */
    volatile long downloadedBytes;
    final int mediaType;
    final int chunkType;
    long startTimeUs;
    long endTimeUs;
    int trackIndex = -1;
    int chunkIndex;
    boolean reportProgress;
    TrackDownload track;
    /**
     * Set when a loader takes the chunk and cleared in its finally block; selectChunk skips chunks
     * that are in progress or completed.
     */
    volatile boolean inProgress;
    volatile boolean completed;
    volatile boolean alreadyDownloaded;
    String filePath;

    DownloadChunk(Uri uri, int mediaType, int chunkType, long startTimeUs, long endTimeUs, long position, long length) {
        this.uri = uri;
        this.mediaType = mediaType;
        this.chunkType = chunkType;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.position = position;
        this.length = length;
    }

    static DownloadChunk fromChunk(int mediaType, Chunk chunk) {
        long startTimeUs = -1;
        long endTimeUs = -1;
        // Only media chunks carry start and end times
        if (chunk instanceof MediaChunk) {
            MediaChunk mediaChunk = (MediaChunk) chunk;
            startTimeUs = mediaChunk.startTimeUs;
            endTimeUs = mediaChunk.endTimeUs;
        }
        // The range starts at 0 and the length is -1 (unknown), so the whole resource is fetched.
        return new DownloadChunk(chunk.dataSpec.uri, mediaType, chunk.type, startTimeUs, endTimeUs, 0, -1);
    }

    static DownloadChunk fromUrl(String url, int mediaType, int chunkType, long length) {
        return new DownloadChunk(Uri.parse(url), mediaType, chunkType, -1, -1, 0, length);
    }

    /**
     * Computes the file to use to store a chunk based of its URL.
     * If a base prefix is given and the chunk's URL path starts with it, the prefix is removed from the path.
     *
     * @param chunk            the chunk to store on disk
     * @param targetFolder     the folder that will contain all chunks
     * @param chunkUrlBaseLess if this is not null, the prefix to remove from the chunk's URL path
     */
    static File getFile(DownloadChunk chunk, String targetFolder, String chunkUrlBaseLess) {
        // Three cases: with no prefix, the last path segment is used, or the URI's hash when that
        // segment is null or empty. With an empty or non-matching prefix, the whole URL path is
        // used. Otherwise the prefix is cut off, e.g. prefix "/v/" and path "/v/seg1.ts" give
        // "seg1.ts".
        if (chunkUrlBaseLess == null) {
            String name = chunk.uri.getLastPathSegment();
            if (name == null || name.isEmpty()) {
                name = Integer.toString(chunk.uri.toString().hashCode());
            }
            return fileInFolder(chunk, targetFolder, name);
        }
        String chunkUrlPath = PathUtil.getPath(chunk.uri);
        if (chunkUrlBaseLess.isEmpty() || !chunkUrlPath.startsWith(chunkUrlBaseLess)) {
            return fileInFolder(chunk, targetFolder, chunkUrlPath);
        }
        String name = chunkUrlPath.substring(chunkUrlBaseLess.length());
        return fileInFolder(chunk, targetFolder, name);
    }

    private static File fileInFolder(DownloadChunk chunk, String targetFolder, String name) {
        File file = new File(targetFolder, name);
        File base = new File(targetFolder, "");
        try {
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/a/bc" from passing as inside
            // "/a/b".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException ignored) {
            // Fall through to the name derived from the URL
        }
        // Used when the canonical path falls outside the target folder, as with a name containing
        // "..", or when the canonical path cannot be computed.
        return new File(targetFolder, Integer.toString(chunk.uri.toString().hashCode()));
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public int compareTo(DownloadChunk o) {
        // Chunks of the same media type are ordered by descending chunkType and then ascending
        // position. Example: media types 1, 3, 0 sort as 3, 0, 1.
        if (mediaType != o.mediaType) {
            // Chunks of media type 3 come first
            if (mediaType == 3) {
                return -1;
            }
            if (o.mediaType == 3) {
                return 1;
            }
            return mediaType - o.mediaType;
        }
        int diff = o.chunkType - chunkType;
        if (diff != 0) {
            return diff;
        }
        return position < o.position ? -1 : (position == o.position ? 0 : 1);
    }

    DataSpec toDataSpec() {
        // The start is moved past bytes already saved. A length of -1 is ExoPlayer's unset length,
        // so the read runs to the end of the resource.
        return new DataSpec(uri, position + downloadedBytes, -1L, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DownloadChunk.class != o.getClass()) return false;

        DownloadChunk that = (DownloadChunk) o;
        if (mediaType != that.mediaType) return false;
        if (chunkType != that.chunkType) return false;
        if (startTimeUs != that.startTimeUs) return false;
        if (endTimeUs != that.endTimeUs) return false;
        if (position != that.position) return false;
        if (length != that.length) return false;
        // downloadedBytes is compared too, so a chunk's equality and hash change while it loads.
        // This also affects Download's equals and hashCode, which compare chunk arrays.
        if (downloadedBytes != that.downloadedBytes) return false;
        return uri.equals(that.uri);

    }

    @Override
    public int hashCode() {
        int result = uri.hashCode();
        result = 31 * result + mediaType;
        result = 31 * result + chunkType;
        // Each long is folded into an int by XOR-ing its high and low 32 bits, as Long.hashCode
        // does.
        result = 31 * result + (int) (startTimeUs ^ (startTimeUs >>> 32));
        result = 31 * result + (int) (endTimeUs ^ (endTimeUs >>> 32));
        result = 31 * result + (int) (position ^ (position >>> 32));
        result = 31 * result + (int) (length ^ (length >>> 32));
        result = 31 * result + (int) (downloadedBytes ^ (downloadedBytes >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "DownloadChunk{" +
                "uri=" + uri +
                ", position=" + position +
                ", length=" + length +
                ", mediaType=" + mediaType +
                ", chunkType=" + chunkType +
                '}';
    }

}
