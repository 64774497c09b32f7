// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;

/** Reads an asset of the app: "asset:///path", "file:///android_asset/path" or a bare path. */
public final class AssetDataSource extends LocalDataSource {

    /** An error reading the asset. */
    public static final class AssetDataSourceException extends IOException {
        public AssetDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final AssetManager assetManager;

    public AssetDataSource(Context context) {
        super(true);
        this.assetManager = context.getAssets();
    }

    @Override
    protected long openSource(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring(15);
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        inputStream = assetManager.open(path, AssetManager.ACCESS_RANDOM);
        long skipped = inputStream.skip(dataSpec.position);
        if (skipped < dataSpec.position) {
            throw new EOFException();
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            return dataSpec.length;
        }
        long available = inputStream.available();
        return available == Integer.MAX_VALUE ? C.LENGTH_UNSET : available;
    }

    @Override
    protected IOException wrap(IOException cause) {
        return new AssetDataSourceException(cause);
    }
}
