/*
 * Fetches and parses a SmoothStreaming manifest, runs it through the base loader's filterManifest,
 * and turns its protection element into DRM init data. Video and audio get the same scheme UUID
 * and data and differ only in MIME type. Without a protection element, both are null in the
 * returned pair.
 */
package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.drm.DrmInitDataPair;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

/**
 * Loads a SmoothStreaming manifest and builds the DRM init data for video and audio from its protection element.
 */
class SsManifestLoader extends RendererFactory.ManifestLoader<SsManifest> {

    public SsManifestLoader(ManifestFilter<SsManifest> listener) {
        super(listener);
    }

    private SsManifest parseManifest(String url, DataSource dataSource) throws IOException {
        DataSpec dataSpec = new DataSpec(Uri.parse(url));
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            // The base URI given to the parser comes from dataSource.getUri() after opening, which
            // is the URI actually read, possibly after a redirect. The stream is closed even when
            // parsing throws.
            inputStream.open();
            SsManifestParser parser = new SsManifestParser();
            return parser.parse(dataSource.getUri(), inputStream);
        } finally {
            inputStream.close();
        }

    }

    @Override
    public DrmInitDataPair loadManifest(String url, boolean addCatchupOffset, HeaderDataSourceFactory dataSourceFactory) throws Exception {
        // Each load takes a new data source from the passed factory.
        DataSource dataSource = dataSourceFactory.createDataSource();
        SsManifest manifest = filterManifest(parseManifest(url, dataSource));
        SsManifest.ProtectionElement element = manifest.protectionElement;
        DrmInitData videoInitData = null;
        DrmInitData audioInitData = null;
        if (element != null) {
            DrmInitData.SchemeData v = new DrmInitData.SchemeData(element.uuid, MimeTypes.VIDEO_MP4, element.data);
            DrmInitData.SchemeData a = new DrmInitData.SchemeData(element.uuid, MimeTypes.AUDIO_MP4, element.data);
            videoInitData = new DrmInitData(v);
            audioInitData = new DrmInitData(a);
        }
        return new DrmInitDataPair(videoInitData, audioInitData);
    }
}
