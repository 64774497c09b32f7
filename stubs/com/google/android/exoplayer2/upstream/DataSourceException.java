// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** An error of a data source with a reason code. */
public final class DataSourceException extends IOException {

    /** The requested position was outside the resource. */
    public static final int POSITION_OUT_OF_RANGE = 0;

    public final int reason;

    public DataSourceException(int reason) {
        this.reason = reason;
    }
}
