// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import java.util.List;

/** Decoded subtitles: the times at which the cues change, and the cues at a time. */
public interface Subtitle {

    /** The index of the first event after the time, or C.INDEX_UNSET. */
    int getNextEventTimeIndex(long timeUs);

    int getEventTimeCount();

    long getEventTime(int index);

    /** The cues to show at the time. */
    List<Cue> getCues(long timeUs);
}
