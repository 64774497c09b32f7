// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/** A {@link Player} that plays a {@link MediaSource} with a set of renderers. */
public interface ExoPlayer extends Player {

    /** Prepares the player to play the source. */
    void prepare(MediaSource mediaSource);

    /** Prepares the player to play the source, optionally keeping position and state. */
    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);

    /** Creates a message to the target, delivered on the playback thread once sent. */
    PlayerMessage createMessage(PlayerMessage.Target target);
}
