// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

/** The manifest of an HLS source: its master playlist and the media playlist being played. */
public final class HlsManifest {

    public final HlsMasterPlaylist masterPlaylist;
    /** The primary media playlist, or null before it is loaded. */
    @Nullable
    public final HlsMediaPlaylist mediaPlaylist;

    /**
     * Public in this stub; ExoPlayer's constructor is package-private.
     */
    public HlsManifest(HlsMasterPlaylist masterPlaylist, @Nullable HlsMediaPlaylist mediaPlaylist) {
        this.masterPlaylist = masterPlaylist;
        this.mediaPlaylist = mediaPlaylist;
    }
}
