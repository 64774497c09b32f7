/*
 * Plugs single-file playback into the player. isSupported accepts only content type 3.
 * createMediaSource builds an extractor-based source for the item's URL, using the player's data
 * source factory, segment retry policy and an optional start position. The renderer methods ask a
 * PlayerModelBuilderRegistry for video, audio and subtitle renderers or their capabilities. An
 * inner listener reports load errors to the player's event dispatcher and ignores the other source
 * callbacks.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Player component which plays single files through the ExoPlayer extractors
 */
final class ExtractorPlayerPlugin implements RendererFactory {

    ExtractorPlayerPlugin() {
    }

    @Override
    public ManifestLoader createManifestFilter(ManifestFilter filter) {
        // Whatever filter is passed, the loader returned is a new Mp4DrmInfoExtractor.
        return new Mp4DrmInfoExtractor();
    }

    @Override
    public MediaSource createMediaSource(MediaItemConfig mediaItem, PlayerController player) {
        // Argument 1 selects the same factory that HlsPlayerPlugin uses for non-manifest data.
        final HeaderDataSourceFactory segmentDataSourceFactory = player.createDataSourceFactory(1);
        final ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(segmentDataSourceFactory);
        final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        factory.setExtractorsFactory(extractorsFactory);
        // Only the segment retry configuration applies here; no manifest retry counter is set.
        factory.setRetryCounter(player.getPlaybackInfo().segmentsRetryConfiguration.createRetryCounter());
        long start = mediaItem.windowStartPosition;
        // Zero means no override, so a start position of exactly 0 cannot be forced; 5000 is
        // passed on, while 0 leaves the factory default.
        if (start != 0) {
            factory.setWindowStartPositionOverride(start);
        }
        BaseMediaSource mediaSource = factory.createMediaSource(Uri.parse(mediaItem.contentUrl));
        // Source events are delivered through the player's main handler, so onLoadError runs on
        // that handler's thread.
        mediaSource.addEventListener(player.getMainHandler(), new SourceEventListener(player));
        return mediaSource;
    }

    @Override
    public List<PlayerComponent.RendererResult> createRenderers(PlayerController player, DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        final PlayerModelBuilderRegistry registry = new PlayerModelBuilderRegistry();

        List<PlayerComponent.RendererResult> trackRenderers = new ArrayList<>();
        // The list always has three entries in the order video, audio, subtitle; unlike
        // HlsPlayerPlugin, no metadata renderer is added.
        trackRenderers.add(registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Video));
        trackRenderers.add(registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Audio));
        trackRenderers.add(registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Subtitle));

        return trackRenderers;
    }

    @Override
    public boolean isSupported(int contentType, DrmConfiguration configuration) {
        // Only content type 3 is accepted; the DRM configuration does not affect the answer.
        return contentType == 3;
    }

    @Override
    public RendererCapabilities[] createRendererCapabilities(Context context, DrmConfiguration drmConfiguration) {
        final PlayerModelBuilderRegistry registry = new PlayerModelBuilderRegistry();

        // Capabilities follow the renderer order, but a type with null capabilities is logged and
        // skipped, so positions can shift: with no subtitle capabilities, the array holds two
        // entries.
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

        // An empty list becomes null rather than an empty array, so callers must handle null.
        return capabilities.isEmpty() ? null : capabilities.toArray(new RendererCapabilities[capabilities.size()]);
    }

    /**
     * Bound to one PlayerController; of all the source callbacks, only onLoadError does anything.
     */
    private class SourceEventListener implements MediaSourceEventListener {

        private final PlayerController player;

        private SourceEventListener(PlayerController player) {
            this.player = player;
        }

        @Override
        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        }

        @Override
        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        }

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        /**
         * Each load error becomes a BranovexPlayerException with codes 1 and 16 and only the
         * IOException message. wasCanceled and the load details are not read, so a cancelled load
         * is reported the same way as any other.
         */
        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // send out an error event
            player.getEventDispatcher().notifyError(new BranovexPlayerException(
                    1,
                    16,
                    error.getMessage()
            ));
        }

        @Override
        public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        }
    }
}
