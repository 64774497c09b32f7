// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;

/** The extractors of the formats this build reads: fragmented MP4 and Matroska/WebM. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    @Override
    public synchronized Extractor[] createExtractors() {
        // ExoPlayer's factory also returns MP4, MP3, TS, Ogg and other extractors.
        return new Extractor[] {new FragmentedMp4Extractor(), new MatroskaExtractor()};
    }
}
