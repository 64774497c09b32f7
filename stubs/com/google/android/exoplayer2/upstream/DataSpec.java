// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.util.Arrays;

/** Which data to read: a URI, a byte range, an optional POST body, a cache key and flags. */
public final class DataSpec {

    /** The server may answer with gzip-compressed data. */
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    /** Body of a POST request, or null for GET. */
    @Nullable public final byte[] httpBody;
    /** Position of the data in the whole resource. */
    public final long absoluteStreamPosition;
    /** Position of the data in the stream that is read. */
    public final long position;
    /** Length of the data, or {@link C#LENGTH_UNSET} to read to the end. */
    public final long length;
    /** Cache key, or null. */
    @Nullable public final String key;
    /** FLAG_ bits. */
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0);
    }

    public DataSpec(Uri uri, int flags) {
        this(uri, 0, C.LENGTH_UNSET, null, flags);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, @Nullable String key) {
        this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key, 0);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, @Nullable String key, int flags) {
        this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key, flags);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long position, long length, @Nullable String key,
            int flags) {
        this(uri, null, absoluteStreamPosition, position, length, key, flags);
    }

    public DataSpec(Uri uri, @Nullable byte[] httpBody, long absoluteStreamPosition, long position, long length,
            @Nullable String key, int flags) {
        if (absoluteStreamPosition < 0 || position < 0 || (length <= 0 && length != C.LENGTH_UNSET)) {
            throw new IllegalArgumentException("Invalid range: " + absoluteStreamPosition + ", " + position
                    + ", " + length);
        }
        this.uri = uri;
        this.httpBody = httpBody;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    public boolean isFlagSet(int flag) {
        return (this.flags & flag) == flag;
    }

    /** The part of this data that starts {@code offset} bytes later. */
    public DataSpec subrange(long offset) {
        long subrangeLength = length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - offset;
        return subrange(offset, subrangeLength);
    }

    /** The part of this data that starts {@code offset} bytes later and has the given length. */
    public DataSpec subrange(long offset, long length) {
        if (offset == 0 && this.length == length) {
            return this;
        }
        return new DataSpec(uri, httpBody, absoluteStreamPosition + offset, position + offset, length, key, flags);
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + Arrays.toString(httpBody) + ", " + absoluteStreamPosition + ", "
                + position + ", " + length + ", " + key + ", " + flags + "]";
    }
}
