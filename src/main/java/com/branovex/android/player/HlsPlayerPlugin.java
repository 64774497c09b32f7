/*
 * Plugs HLS playback into the player. isSupported accepts only content type 1. createMediaSource
 * builds an HLS source that loads playlists and segments through two separate player data source
 * factories, with separate retry counters and the player's live settings applied. Renderer
 * creation appends a metadata renderer after video, audio and subtitle. Capability lookup logs and
 * skips missing types.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Player component which is used to play HLS streams
 */
final class HlsPlayerPlugin implements RendererFactory {

    HlsPlayerPlugin() {
    }

    @Override
    public ManifestLoader createManifestFilter(ManifestFilter filter) {
        // Returns null for any filter, so callers get no manifest loader for HLS content.
        return null;
    }

    @Override
    public MediaSource createMediaSource(MediaItemConfig mediaItem, PlayerController player) {
        // Factory 0 serves playlists and factory 1 serves media segments; HlsDataSourceFactoryImpl
        // picks between them for each request.
        final HeaderDataSourceFactory playlistDataSourceFactory = player.createDataSourceFactory(0);
        final HeaderDataSourceFactory mediaSegmentDataSourceFactory = player.createDataSourceFactory(1);

        HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(new HlsDataSourceFactoryImpl(playlistDataSourceFactory, mediaSegmentDataSourceFactory));
        hlsMediaSourceFactory.setExtractorFactory(HlsExtractorFactory.DEFAULT);
        // Playlist loads and segment loads each get a counter from their own retry configuration.
        hlsMediaSourceFactory.setManifestRetryCounter(player.getPlaybackInfo().manifestRetryConfiguration.createRetryCounter());
        hlsMediaSourceFactory.setSegmentsRetryCounter(player.getPlaybackInfo().segmentsRetryConfiguration.createRetryCounter());

        hlsMediaSourceFactory.setLiveTailSegmentIndex(player.getLiveConfig().hlsLiveTailSegmentIndex);

        // Without a live edge delay the latency is C.TIME_UNSET, ExoPlayer's marker for an unset
        // time, instead of the configured liveEdgeLatencyMs.
        long latency = player.hasLiveEdgeDelay() ? player.getLiveConfig().liveEdgeLatencyMs : C.TIME_UNSET;
        hlsMediaSourceFactory.setLiveEdgeLatency(latency);
        // The target duration coefficient and the force flag both come from the live config and
        // are passed together in one call.
        hlsMediaSourceFactory.setPlaylistUpdateTargetDurationCoefficient(player.getLiveConfig().hlsPlaylistUpdateTargetDurationCoefficient, player.getLiveConfig().hlsForcePlaylistUpdateTargetDuration);
        long start = mediaItem.windowStartPosition;
        // As in ExtractorPlayerPlugin, 0 means no start position override.
        if (start != 0) {
            hlsMediaSourceFactory.setWindowStartPositionOverride(start);
        }
        BaseMediaSource mediaSource = hlsMediaSourceFactory.createMediaSource(Uri.parse(mediaItem.contentUrl));
        // Source events are delivered on the main handler to a MediaSourceEventForwarder for this
        // player.
        mediaSource.addEventListener(player.getMainHandler(), new MediaSourceEventForwarder(player));
        return mediaSource;
    }

    @Override
    public List<PlayerComponent.RendererResult> createRenderers(PlayerController player, DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        final PlayerModelBuilderRegistry registry = new PlayerModelBuilderRegistry();

        List<PlayerComponent.RendererResult> trackRenderers = new ArrayList<>();
        trackRenderers.add(registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Video));
        trackRenderers.add(registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Audio));
        trackRenderers.add(registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Subtitle));

        // Unlike the other renderers, this one is created directly rather than through the
        // registry. It reports through WeakMetadataOutput on the main handler's looper and is
        // appended last, giving four renderers: video, audio, subtitle, metadata.
        MetadataRenderer metadataRenderer = new MetadataRenderer(new WeakMetadataOutput(player), player.getMainHandler().getLooper());
        trackRenderers.add(new PlayerComponent.RendererResult(metadataRenderer, null));
        return trackRenderers;
    }

    @Override
    public boolean isSupported(int contentType, DrmConfiguration configuration) {
        // Only content type 1 is accepted; the DRM configuration is not consulted.
        return contentType == 1;
    }

    @Override
    public RendererCapabilities[] createRendererCapabilities(Context context, DrmConfiguration drmConfiguration) {
        final PlayerModelBuilderRegistry registry = new PlayerModelBuilderRegistry();

        // Missing capabilities are logged and skipped, so the array can hold fewer than three
        // entries; no entry is added for the metadata renderer.
        List<RendererCapabilities> capabilities = new ArrayList<>();
        RendererCapabilities videoCapabilities = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Video, drmConfiguration);
        if (videoCapabilities != null) {
            capabilities.add(videoCapabilities);
        } else {
            Logger.e("ExtractorPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Video);
        }

        RendererCapabilities audioCapabilities = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Audio, drmConfiguration);
        if (audioCapabilities != null) {
            capabilities.add(audioCapabilities);
        } else {
            Logger.e("ExtractorPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Audio);
        }

        RendererCapabilities subCapabilities = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Subtitle, drmConfiguration);
        if (subCapabilities != null) {
            capabilities.add(subCapabilities);
        } else {
            Logger.e("ExtractorPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Subtitle);
        }

        // No capabilities at all yields null rather than an empty array.
        return capabilities.isEmpty() ? null : capabilities.toArray(new RendererCapabilities[capabilities.size()]);
    }

    /**
     * Routes each ExoPlayer data request by type: manifest requests go to the playlist factory and
     * all others go to the segment factory.
     */
    static private class HlsDataSourceFactoryImpl implements HlsDataSourceFactory {
        private final HeaderDataSourceFactory playlistFactory;
        private final HeaderDataSourceFactory segmentFactory;

        HlsDataSourceFactoryImpl(HeaderDataSourceFactory playlistFactory, HeaderDataSourceFactory segmentFactory) {
            this.playlistFactory = playlistFactory;
            this.segmentFactory = segmentFactory;
        }

        @Override
        public DataSource createDataSource(int dataType) {
            // Any type other than C.DATA_TYPE_MANIFEST, such as media data, falls through to the
            // segment factory.
            if (dataType == C.DATA_TYPE_MANIFEST) {
                return this.playlistFactory.createDataSource();
            }
            return this.segmentFactory.createDataSource();
        }
    }
}
