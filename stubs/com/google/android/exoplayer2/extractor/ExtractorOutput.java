// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

/** Receives what an {@link Extractor} finds. */
public interface ExtractorOutput {

    /** The output of a track, by id; type is a C.TRACK_TYPE_ constant. */
    TrackOutput track(int id, int type);

    /** All tracks are known. */
    void endTracks();

    /** How the input can be seeked. */
    void seekMap(SeekMap seekMap);
}
