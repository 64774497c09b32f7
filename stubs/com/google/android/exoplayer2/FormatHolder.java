// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

/** Holds the format read from a sample stream. */
public final class FormatHolder {

    @Nullable public Format format;
}
