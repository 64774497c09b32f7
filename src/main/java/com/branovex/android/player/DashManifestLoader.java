/*
 * Downloads a DASH manifest, passes it through the inherited manifest filter and reports the DRM
 * init data of the first period's video and audio. It first takes drmInitData from the format of
 * the first representation in each adaptation set. Only when both are missing does it download
 * that representation's initialization segment and read the init data from the sample format the
 * extractor reports. One DataSource from the given factory serves both the manifest and the
 * initialization requests.
 */
package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmInitDataPair;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer2.source.chunk.InitializationChunk;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

class DashManifestLoader extends RendererFactory.ManifestLoader<DashManifest> {

    private final int index;

    DashManifestLoader(ManifestFilter manifestFilter) {
        super(manifestFilter);
        this.index = 0;
    }

    /**
     * Loads the representation's initialization segment through an extractor and returns the first
     * sample format it reported. Returns null when the representation has no initialization URI or
     * the extractor reported no formats.
     */
    private Format loadSampleFormat(DataSource dataSource, int type, Representation representation) throws IOException, InterruptedException {
        RangedUri initializationUri = representation.getInitializationUri();
        if (initializationUri != null) {
            // The segment URI is resolved against the representation's base URL, and the byte
            // range comes from the initialization URI.
            DataSpec dataSpec = new DataSpec(
                    initializationUri.resolveUri(representation.baseUrl),
                    initializationUri.start, initializationUri.length, representation.getCacheKey());
            ChunkExtractorWrapper chunkExtractor = createChunkExtractor(type, representation.format);
            // load blocks until the chunk has been read, so the sample formats below are available
            // once it returns.
            new InitializationChunk(dataSource, dataSpec, representation.format, 0, null, chunkExtractor)
                    .load();

            final Format[] sampleFormats = chunkExtractor.getSampleFormats();
            return sampleFormats != null && sampleFormats.length > 0 ? sampleFormats[0] : null;
        }

        return null;
    }

    /**
     * Looks only at the first representation of the adaptation set chosen for the track type; -1
     * from getAdaptationSetIndex means the period has none, giving null.
     */
    private DrmInitData getDrmInitDataFromManifest(Period period, int type) {

        int adaptationSetIndex = period.getAdaptationSetIndex(type);
        if (adaptationSetIndex != -1) {
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
            if (!adaptationSet.representations.isEmpty()) {
                return adaptationSet.representations.get(0).format.drmInitData;
            }
        }

        return null;
    }


    /**
     * Same lookup as getDrmInitDataFromManifest, but the init data comes from the downloaded
     * initialization segment instead of the manifest, at the cost of a network request.
     */
    private DrmInitData loadDrmInitData(DataSource dataSource, Period period, int type) throws IOException, InterruptedException {

        int adaptationSetIndex = period.getAdaptationSetIndex(type);
        if (adaptationSetIndex != -1) {
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
            if (!adaptationSet.representations.isEmpty()) {
                Representation representation = adaptationSet.representations.get(0);
                Format sampleFormat = loadSampleFormat(dataSource, type, representation);
                return sampleFormat != null ? sampleFormat.drmInitData : null;
            }
        }

        return null;
    }

    private ChunkExtractorWrapper createChunkExtractor(int type, Format representationFormat) {
        String mimeType = representationFormat.containerMimeType;
        // For example, a containerMimeType of video/webm selects MatroskaExtractor; every other
        // type, including video/mp4, uses FragmentedMp4Extractor.
        boolean isWebm = mimeType.startsWith(MimeTypes.VIDEO_WEBM) || mimeType.startsWith(MimeTypes.AUDIO_WEBM);
        Extractor extractor = isWebm ? new MatroskaExtractor() : new FragmentedMp4Extractor();
        return new ChunkExtractorWrapper(extractor, type, representationFormat);
    }

    private DashManifest parseManifest(String url, boolean enableMergeAdaptationSets, DataSource dataSource) throws IOException {
        DataSpec dataSpec = new DataSpec(Uri.parse(url));
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);

        try {
            inputStream.open();
            // dataSource.getUri() is read while the stream is still open, so relative URLs in the
            // manifest resolve against the URI actually opened, which can differ from url after a
            // redirect.
            return new BranovexDashManifestParser(PlayerSDK.flagV2, enableMergeAdaptationSets).parse(dataSource.getUri(), inputStream);
        } finally {
            // Closing in finally releases the data source even when parsing throws.
            inputStream.close();
        }
    }

    /**
     * Loads and parses manifest and returns DRM meta information
     */
    @Override
    public DrmInitDataPair loadManifest(String url, boolean enableMergeAdaptationSets, HeaderDataSourceFactory dataSourceFactory) throws Exception {
        DataSource dataSource = dataSourceFactory.createDataSource();

        DashManifest dashManifest = filterManifest(parseManifest(url, enableMergeAdaptationSets, dataSource));
        DrmInitData videoInitData = null;
        DrmInitData audioInitData = null;

        int periodCount = dashManifest.getPeriodCount();
        // A manifest without periods yields a pair of two nulls.
        if (periodCount > 0) {
            Period period = dashManifest.getPeriod(0);

            // first check manifest
            videoInitData = getDrmInitDataFromManifest(period, C.TRACK_TYPE_VIDEO);
            audioInitData = getDrmInitDataFromManifest(period, C.TRACK_TYPE_AUDIO);

            // If either track's init data is found in the manifest, no chunk is loaded and the
            // other track stays null. Otherwise both tracks are loaded, and a track type the
            // period lacks still gives null.
            if (videoInitData == null && audioInitData == null) {
                // initialization chunks must be loaded
                videoInitData = loadDrmInitData(dataSource, period, C.TRACK_TYPE_VIDEO);
                audioInitData = loadDrmInitData(dataSource, period, C.TRACK_TYPE_AUDIO);
            }
        }

        return new DrmInitDataPair(videoInitData, audioInitData);
    }
}
