/*
 * Builds the DASH pipeline for content type 0: a manifest loader for DRM data, a DashMediaSource
 * configured from the media item, the controller's data sources, retry counters and fallback
 * resolver, and the video, audio, subtitle and metadata renderers. Live options come from the
 * item's live configuration. When it has none, they take neutral values: segment alignment on,
 * zero offsets and no custom timing element. Renderer capabilities are probed per track type, and
 * any type the registry cannot serve is logged and left out.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;

import java.util.ArrayList;
import java.util.List;

final class DashPlugin implements RendererFactory {
    @Override
    public RendererFactory.ManifestLoader createManifestFilter(ManifestFilter listener) {
        return new DashManifestLoader(listener);
    }

    @Override
    public MediaSource createMediaSource(MediaItemConfig mediaItemConfig, PlayerController playerController) {
        // A delay is forwarded only when the controller has one; otherwise -1 goes to
        // setLivePresentationDelayMs below.
        int liveDelayMs = playerController.hasLiveEdgeDelay() ? playerController.getLiveEdgeDelayMs() : -1;
        boolean tsDashEnabled = mediaItemConfig != null ? mediaItemConfig.tsDashEnabled : PlayerSDK.defaultTsDashEnabled;
        LiveConfiguration liveConfiguration = mediaItemConfig != null ? mediaItemConfig.liveConfiguration : null;
        boolean alignOnSegments = true;
        if (liveConfiguration != null && !liveConfiguration.snapToSegmentStart) {
            //Alignment is disabled only if the live configuration explicitly says so
            alignOnSegments = false;
        }
        // Zero unless the live configuration overrides it; this value goes only to the manifest
        // parser.
        long safeAvailabilityDurationMs = 0;
        if (mediaItemConfig != null && mediaItemConfig.liveConfiguration != null) {
            safeAvailabilityDurationMs = mediaItemConfig.liveConfiguration.availabilityStartTimeOffsetOverwriteMs;
        }
        // Zero without a live configuration. The same value goes unchanged to the factory
        // constructor and multiplied by 1000 to setCustomUTCTimingElement, so 5 becomes 5000
        // there.
        long forceUtcTimingTimeoutSec = 0;
        if (mediaItemConfig != null && mediaItemConfig.liveConfiguration != null) {
            forceUtcTimingTimeoutSec = mediaItemConfig.liveConfiguration.timesyncSafetyMs;
        }

        // Data source type 1 feeds the chunk source, type 0 loads the manifest
        DashMediaSource.Factory factory = new DashMediaSource.Factory(
                new DefaultDashChunkSource.Factory(playerController.createDataSourceFactory(1)),
                playerController.createDataSourceFactory(0),
                alignOnSegments, forceUtcTimingTimeoutSec);
        // Manifest and segment loads get separate retry counters, each built from its own
        // configuration in the controller's playback info.
        factory.setManifestRetryCounter(playerController.getPlaybackInfo().manifestRetryConfiguration.createRetryCounter());
        factory.setSegmentsRetryCounter(playerController.getPlaybackInfo().segmentsRetryConfiguration.createRetryCounter());
        // Without a fallback resolver, no source error listener is set on the factory.
        SourceErrorFactory fallbackProvider = playerController.getFallbackResolver();
        if (fallbackProvider != null) {
            factory.setSourceErrorListener(new SourceErrorHandler(this, fallbackProvider));
        }
        factory.setLivePresentationDelayMs(liveDelayMs);
        long fallbackIntervalMs = playerController.getLiveConfig().minManifestUpdatePeriodMs;
        // The parser receives the global flagV2, the TS-in-DASH switch, the controller's minimum
        // manifest update period and the availability start offset override.
        BranovexDashManifestParser manifestParser = new BranovexDashManifestParser(PlayerSDK.flagV2, tsDashEnabled, fallbackIntervalMs, safeAvailabilityDurationMs);
        factory.setManifestParser(manifestParser);
        // A custom timing element is built only when the live configuration names one; its label
        // and language become the two UtcTimingElement arguments.
        if (mediaItemConfig != null && mediaItemConfig.liveConfiguration != null && mediaItemConfig.liveConfiguration.customUtcTimingElement != null) {
            MediaItemKey key = mediaItemConfig.liveConfiguration.customUtcTimingElement;
            factory.setCustomUTCTimingElement(new UtcTimingElement(key.label, key.language), forceUtcTimingTimeoutSec * 1000);
        }

        // Period clipping, and the sync frame workaround below, follow the item config, or
        // PlayerSDK defaults when it is null.
        boolean enableClipping = mediaItemConfig != null ? mediaItemConfig.clipPeriods : PlayerSDK.defaultClipPeriods;
        factory.setClipPeriods(enableClipping);
        factory.setGroupTrickPlayAdaptations(false);

        factory.setEnableWorkaroundEveryVideoFrameIsSyncFrame(mediaItemConfig != null ? mediaItemConfig.syncFrameWorkaround : PlayerSDK.defaultSyncFrameWorkaround);

        // A window start position of 0 means no override is set.
        if (mediaItemConfig.windowStartPosition != 0) {
            factory.setWindowStartPositionOverride(mediaItemConfig.windowStartPosition);
        }

        Uri uri = Uri.parse(mediaItemConfig.contentUrl);

        BaseMediaSource mediaSource = factory.createMediaSource(uri);

        // Source events are forwarded to the controller through its main handler.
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
        // The metadata renderer outputs through a WeakMetadataOutput around the controller, on the
        // main handler's looper.
        MetadataRenderer metadataRenderer = new MetadataRenderer(new WeakMetadataOutput(playerController), playerController.getMainHandler().getLooper());
        // Added last, after video, audio and subtitle, with null as the second RendererResult
        // value.
        result.add(new PlayerComponent.RendererResult(metadataRenderer, null));
        return result;
    }

    /**
     * The DRM configuration plays no part; only the content type decides.
     */
    @Override
    public boolean isSupported(int contentType, DrmConfiguration drmConfiguration) {
        // 0 is the content type handled by this DASH plugin
        if (contentType != 0) {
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
            Logger.error("DashPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Video);
        }
        RendererCapabilities audioCaps = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Audio, drmConfiguration);
        if (audioCaps != null) {
            capabilities.add(audioCaps);
        } else {
            Logger.error("DashPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Audio);
        }
        RendererCapabilities subtitleCaps = registry.getRendererCapabilities(context, PlayerComponent.TrackType.Subtitle, drmConfiguration);
        if (subtitleCaps != null) {
            capabilities.add(subtitleCaps);
        } else {
            Logger.error("DashPlayerPlugin", "No renderer capabilities for type " + PlayerComponent.TrackType.Subtitle);
        }
        // Returns null rather than an empty array when no track type has capabilities, so the
        // array can also hold fewer than three entries.
        return !capabilities.isEmpty() ? capabilities.toArray(new RendererCapabilities[capabilities.size()]) : null;
    }
}
