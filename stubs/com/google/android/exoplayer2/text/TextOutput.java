// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import java.util.List;

/** Receives the cues to show now. */
public interface TextOutput {

    void onCues(List<Cue> cues);
}
