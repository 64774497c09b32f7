// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

/**
 * Runs an extractor over the chunks of one track and hands what it finds to the track outputs of
 * a {@link TrackOutputProvider}. Remembers the sample formats.
 */
public final class ChunkExtractorWrapper implements ExtractorOutput {

    /** Gives the outputs that extracted tracks are written to. */
    public interface TrackOutputProvider {
        TrackOutput track(int id, int type);
    }

    public final Extractor extractor;

    private final int primaryTrackType;
    private final Format primaryTrackManifestFormat;
    private final SparseArray<BindingTrackOutput> bindingTrackOutputs = new SparseArray<>();

    private boolean extractorInitialized;
    @Nullable
    private TrackOutputProvider trackOutputProvider;
    private long endTimeUs;
    @Nullable
    private Format[] sampleFormats;

    /**
     * @param extractor the extractor that reads the chunks
     * @param primaryTrackType the C.TRACK_TYPE_* of the track the manifest describes
     * @param primaryTrackManifestFormat the manifest's format of that track, merged into the
     *     extracted one
     */
    public ChunkExtractorWrapper(Extractor extractor, int primaryTrackType, Format primaryTrackManifestFormat) {
        this.extractor = extractor;
        this.primaryTrackType = primaryTrackType;
        this.primaryTrackManifestFormat = primaryTrackManifestFormat;
    }

    /** The formats of the extracted tracks, or null until the extractor has named all tracks. */
    @Nullable
    public Format[] getSampleFormats() {
        return sampleFormats;
    }

    /**
     * Binds the extractor to a provider of outputs (null for outputs that drop the data).
     *
     * @param trackOutputProvider the provider, or null
     * @param startTimeUs where the next chunk starts, or C.TIME_UNSET for the beginning
     * @param endTimeUs where the next chunk ends, or C.TIME_UNSET
     */
    public void init(@Nullable TrackOutputProvider trackOutputProvider, long startTimeUs, long endTimeUs) {
        this.trackOutputProvider = trackOutputProvider;
        this.endTimeUs = endTimeUs;
        if (!extractorInitialized) {
            extractor.init(this);
            if (startTimeUs != C.TIME_UNSET) {
                extractor.seek(0, startTimeUs);
            }
            extractorInitialized = true;
        } else {
            extractor.seek(0, startTimeUs == C.TIME_UNSET ? 0 : startTimeUs);
            for (int i = 0; i < bindingTrackOutputs.size(); i++) {
                bindingTrackOutputs.valueAt(i).bind(trackOutputProvider, endTimeUs);
            }
        }
    }

    @Override
    public TrackOutput track(int id, int type) {
        BindingTrackOutput output = bindingTrackOutputs.get(id);
        if (output == null) {
            if (sampleFormats != null) {
                throw new IllegalStateException("Track added after endTracks");
            }
            output = new BindingTrackOutput(id, type, type == primaryTrackType ? primaryTrackManifestFormat : null);
            output.bind(trackOutputProvider, endTimeUs);
            bindingTrackOutputs.put(id, output);
        }
        return output;
    }

    @Override
    public void endTracks() {
        Format[] formats = new Format[bindingTrackOutputs.size()];
        for (int i = 0; i < bindingTrackOutputs.size(); i++) {
            formats[i] = bindingTrackOutputs.valueAt(i).sampleFormat;
        }
        sampleFormats = formats;
    }

    /**
     * The seek map is dropped and there is no getSeekMap here; ExoPlayer's wrapper keeps it for
     * callers to read.
     */
    @Override
    public void seekMap(SeekMap seekMap) {
        // Chunks are not seeked into: the seek map is not needed.
    }

    /** Forwards one track to the provider's output, keeping its format. */
    private static final class BindingTrackOutput implements TrackOutput {

        private final int id;
        private final int type;
        @Nullable
        private final Format manifestFormat;
        private final DummyTrackOutput discardingTrackOutput = new DummyTrackOutput();

        Format sampleFormat;
        private TrackOutput trackOutput;
        private long endTimeUs;

        BindingTrackOutput(int id, int type, @Nullable Format manifestFormat) {
            this.id = id;
            this.type = type;
            this.manifestFormat = manifestFormat;
        }

        void bind(@Nullable TrackOutputProvider provider, long endTimeUs) {
            this.endTimeUs = endTimeUs;
            if (provider == null) {
                trackOutput = discardingTrackOutput;
                return;
            }
            trackOutput = provider.track(id, type);
            if (sampleFormat != null) {
                trackOutput.format(sampleFormat);
            }
        }

        @Override
        public void format(Format format) {
            sampleFormat = format;
            // Only the manifest's DRM data is merged, and only when the extracted format has none;
            // ExoPlayer merges the whole manifest format with copyWithManifestFormatInfo.
            if (manifestFormat != null && format.drmInitData == null && manifestFormat.drmInitData != null) {
                sampleFormat = format.copyWithDrmInitData(manifestFormat.drmInitData);
            }
            trackOutput.format(sampleFormat);
        }

        @Override
        public int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
                throws IOException, InterruptedException {
            return trackOutput.sampleData(input, length, allowEndOfInput);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length) {
            trackOutput.sampleData(data, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData) {
            if (endTimeUs != C.TIME_UNSET && timeUs >= endTimeUs) {
                trackOutput = discardingTrackOutput;
            }
            trackOutput.sampleMetadata(timeUs, flags, size, offset, cryptoData);
        }
    }
}
