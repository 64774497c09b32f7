// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

/** An HLS playlist (master or media). */
public abstract class HlsPlaylist {

    /** URI the playlist was loaded from; relative URLs in it are resolved against it. */
    public final String baseUri;
    /** The playlist's tags, one per line. */
    public final List<String> tags;

    protected HlsPlaylist(String baseUri, List<String> tags) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
    }
}
