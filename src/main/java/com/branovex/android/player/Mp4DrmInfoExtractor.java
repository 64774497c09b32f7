/*
 * Reads a fragmented MP4 from a URI only until its track format appears, then returns that
 * format's DRM init data. loadManifest opens the source and drives a FragmentedMp4Extractor
 * wrapped in a ChunkExtractorWrapper. This object acts as the track output: format() stores what
 * the extractor reports, and the sample callbacks throw the data away. The format lives in a field
 * that is cleared at the start of each load, and the source is closed whether reading succeeds or
 * throws.
 */
package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.drm.DrmInitDataPair;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

/**
 * Special ManifestLoader that extracts the DrmInitData from Mp4 video files.
 */
class Mp4DrmInfoExtractor extends RendererFactory.ManifestLoader implements ChunkExtractorWrapper.TrackOutputProvider,
        TrackOutput {


    /**
     * Set by format() while the extractor reads; a non-null value ends the read loop in
     * loadManifest.
     */
    private Format videoFormat;

    @Override
    public DrmInitDataPair loadManifest(final String manifestUri, boolean preloadUrl, HeaderDataSourceFactory dataSourceFactory) throws Exception {
        final DataSource dataSource = dataSourceFactory.createDataSource();
        int result = Extractor.RESULT_CONTINUE;
        final DataSpec dataSpec = new DataSpec(Uri.parse(manifestUri), 0);

        FragmentedMp4Extractor extractor = new FragmentedMp4Extractor();

        // A generic MP4 container format handed to the wrapper; any DRM data comes from the parsed
        // stream instead.
        Format manifestFormat = Format.createContainerFormat(null,null,
                MimeTypes.VIDEO_MP4, null, null, -1, 1, 1, null);

        ChunkExtractorWrapper chunkExtractorWrapper = new ChunkExtractorWrapper(extractor, C.TRACK_TYPE_VIDEO, manifestFormat);

        // Cleared so a format left from an earlier call can neither end this loop early nor be
        // returned.
        this.videoFormat = null;
        try {
            long initPosition = dataSpec.absoluteStreamPosition;
            long length = dataSource.open(dataSpec);

            // The input starts at the spec's stream position and is bounded by the length reported
            // by open.
            DefaultExtractorInput extractorInput = new DefaultExtractorInput(dataSource, initPosition, length);

            // Registers this object as the track output provider, so track() hands the extractor
            // this same instance.
            chunkExtractorWrapper.init(this, C.TIME_UNSET, C.TIME_UNSET);
            // The loop ends after the first read call that reports a format. Any result other than
            // RESULT_CONTINUE also ends it, for example at end of input, and in that case
            // videoFormat stays null.
            while (result == Extractor.RESULT_CONTINUE && videoFormat == null) {
                result = chunkExtractorWrapper.extractor.read(extractorInput, null);
            }
        } finally {
            // Runs whether extraction finished or threw; an exception still reaches the caller
            // after the source is closed.
            Util.closeQuietly(dataSource);
        }
        DrmInitData drmInitData = null;
        // If no format was seen, the pair carries null DRM data.
        if (videoFormat != null) {
            drmInitData = videoFormat.drmInitData;
        }
        // The second element of the pair is always null from this loader.
        return new DrmInitDataPair(drmInitData, null);
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Every track of any id or type writes into this instance, so whichever track reports a
        // format first ends the loop.
        return this;
    }

    @Override
    public void format(Format format) {
        // Keeps the most recent format; the loop in loadManifest checks it after each read call.
        videoFormat = format;
    }

    @Override
    public int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        // Reports all length bytes as consumed without reading them, because sample payloads are
        // not needed.
        return length;
    }

    @Override
    public void sampleData(ParsableByteArray data, int length) {
        // Do nothing
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        // Do nothing
    }
}
