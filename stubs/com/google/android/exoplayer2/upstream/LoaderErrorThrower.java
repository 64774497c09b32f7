// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Throws the error of a loader that stopped for good, if any. */
public interface LoaderErrorThrower {

    void maybeThrowError() throws IOException;

    /** Throws nothing. */
    final class Dummy implements LoaderErrorThrower {
        @Override
        public void maybeThrowError() {
        }
    }
}
