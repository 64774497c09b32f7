// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

/** Reads a "content://" URI through the content resolver. */
public final class ContentDataSource extends LocalDataSource {

    /** An error reading the content. */
    public static class ContentDataSourceException extends IOException {
        public ContentDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final ContentResolver resolver;
    @Nullable private AssetFileDescriptor assetFileDescriptor;

    public ContentDataSource(Context context) {
        super(true);
        this.resolver = context.getContentResolver();
    }

    @Override
    protected long openSource(DataSpec dataSpec) throws IOException {
        assetFileDescriptor = resolver.openAssetFileDescriptor(dataSpec.uri, "r");
        if (assetFileDescriptor == null) {
            throw new FileNotFoundException("Could not open file descriptor for: " + dataSpec.uri);
        }
        FileInputStream stream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
        inputStream = stream;
        long assetStartOffset = assetFileDescriptor.getStartOffset();
        long skipped = stream.skip(assetStartOffset + dataSpec.position) - assetStartOffset;
        if (skipped != dataSpec.position) {
            throw new EOFException();
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            return dataSpec.length;
        }
        long assetFileDescriptorLength = assetFileDescriptor.getLength();
        if (assetFileDescriptorLength == AssetFileDescriptor.UNKNOWN_LENGTH) {
            FileChannel channel = stream.getChannel();
            long channelSize = channel.size();
            return channelSize == 0 ? C.LENGTH_UNSET : channelSize - channel.position();
        }
        return assetFileDescriptorLength - skipped;
    }

    @Override
    protected void closeSource() throws IOException {
        try {
            super.closeSource();
        } finally {
            try {
                if (assetFileDescriptor != null) {
                    assetFileDescriptor.close();
                }
            } finally {
                assetFileDescriptor = null;
            }
        }
    }

    @Override
    protected IOException wrap(IOException cause) {
        return new ContentDataSourceException(cause);
    }
}
