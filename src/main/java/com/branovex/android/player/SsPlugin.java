/*
 * Builds the SmoothStreaming pipeline for content type 2: a manifest loader for DRM data, an
 * SsMediaSource fed by the controller's data sources and retry counters, three track renderers,
 * and their capabilities. Unlike the DASH plugin, it adds no metadata renderer, source error
 * listener or live configuration. Its only timing settings are the live edge delay and an optional
 * window start position.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import java.util.ArrayList;
import java.util.List;

class SsPlugin implements RendererFactory {
    @Override
    public RendererFactory.ManifestLoader createManifestFilter(ManifestFilter listener) {
        return new SsManifestLoader(listener);
    }

    @Override
    public MediaSource createMediaSource(MediaItemConfig mediaItemConfig, PlayerController playerController) {
        // Data source type 1 feeds the chunk source, type 0 loads the manifest
        SsMediaSource.Factory factory = new SsMediaSource.Factory(
                new DefaultSsChunkSource.Factory(playerController.createDataSourceFactory(1)),
                playerController.createDataSourceFactory(0));
        // Manifest and segment loads get separate retry counters from the controller's playback
        // info.
        factory.setManifestRetryCounter(playerController.getPlaybackInfo().manifestRetryConfiguration.createRetryCounter());
        factory.setSegmentsRetryCounter(playerController.getPlaybackInfo().segmentsRetryConfiguration.createRetryCounter());
        // The controller's delay is passed as is, with no hasLiveEdgeDelay check.
        factory.setLivePresentationDelayMs(playerController.getLiveEdgeDelayMs());
        // 0 keeps the default window start; any other value overrides it.
        if (mediaItemConfig.windowStartPosition != 0) {
            factory.setWindowStartPositionOverride(mediaItemConfig.windowStartPosition);
        }
        Uri uri = Uri.parse(mediaItemConfig.contentUrl);
        // The factory turns the content URL into the media source, whose events then reach the
        // controller through its main handler.
        BaseMediaSource mediaSource = factory.createMediaSource(uri);
        mediaSource.addEventListener(playerController.getMainHandler(), new MediaSourceEventForwarder(playerController));
        return mediaSource;
    }

    @Override
    public List<PlayerComponent.RendererResult> createRenderers(PlayerController playerController, DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        PlayerModelBuilderRegistry registry = new PlayerModelBuilderRegistry();
        List<PlayerComponent.RendererResult> result = new ArrayList<PlayerComponent.RendererResult>();
        result.add(registry.createTrackRenderer(playerController, drmConfiguration, PlayerComponent.TrackType.Video));
        result.add(registry.createTrackRenderer(playerController, drmConfiguration, PlayerComponent.TrackType.Audio));
        result.add(registry.createTrackRenderer(playerController, drmConfiguration, PlayerComponent.TrackType.Subtitle));
        return result;
    }

    @Override
    public boolean isSupported(int contentType, DrmConfiguration drmConfiguration) {
        // 2 is the content type handled by this SmoothStreaming plugin
        if (contentType != 2) {
            return false;
        }

        return true;
    }

    @Override
    public RendererCapabilities[] createRendererCapabilities(Context context, DrmConfiguration drmConfiguration) {
        PlayerModelBuilderRegistry registry = new PlayerModelBuilderRegistry();
        List<RendererCapabilities> capabilities = new ArrayList<RendererCapabilities>();
        RendererCapabilities videoCaps = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Video, drmConfiguration);
        if (videoCaps != null) {
            capabilities.add(videoCaps);
        } else {
            Logger.error("SsPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Video);
        }
        RendererCapabilities audioCaps = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Audio, drmConfiguration);
        if (audioCaps != null) {
            capabilities.add(audioCaps);
        } else {
            Logger.error("SsPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Audio);
        }
        RendererCapabilities subtitleCaps = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Subtitle, drmConfiguration);
        if (subtitleCaps != null) {
            capabilities.add(subtitleCaps);
        } else {
            Logger.error("SsPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Subtitle);
        }
        return !capabilities.isEmpty() ? capabilities.toArray(new RendererCapabilities[capabilities.size()]) : null;
    }


}
