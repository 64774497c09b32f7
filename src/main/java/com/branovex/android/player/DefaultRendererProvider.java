/*
 * Supplies a component factory that builds MediaCodec audio and video renderers for content with
 * no DRM configuration. Renderer settings come from the controller's current media item config
 * when one is available, and fall back to fixed defaults otherwise. The same creation methods
 * serve two paths. Playback wires in the controller's handler and event forwarders, while
 * capability queries leave those null. supportsTrackType gates both paths, so any other track type
 * or a non-null DRM configuration yields null.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import com.branovex.android.drm.DrmConfiguration;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public class DefaultRendererProvider implements PlayerComponent {
    @Override
    public ComponentFactory createFactory() {
        return new DefaultRendererBuilder();
    }

    /**
     * Holds no state, so each call builds a fresh renderer.
     */
    class DefaultRendererBuilder implements ComponentFactory {

        private ReferenceFrameVideoRenderer createVideoRenderer(Context context,
                                                                MediaCodecSelector mediaCodecSelector,
                                                                Handler eventHandler,
                                                                VideoRendererEventListener eventListener,
                                                                PlayerController playerController) {
            // These defaults apply when the controller, its config or the buffer configuration is
            // null: no audio alignment, and feed yielding on.
            boolean feedAlignedWithAudio = false;
            boolean feedYieldEnabled = true;
            if (playerController != null) {
                // The config is read when the renderer is built, so its values at that moment are
                // the ones applied.
                final MediaItemConfig config = playerController.buildCurrentConfig();
                if (config != null) {
                    feedAlignedWithAudio = config.feedAlignedWithAudio;
                    final BufferConfiguration bufferConfiguration = config.bufferConfiguration;
                    if (bufferConfiguration != null) {
                        // Feed yielding follows videoFeedAlignedWithAudio, which is a separate
                        // flag from the feedAlignedWithAudio value passed to the constructor.
                        feedYieldEnabled = bufferConfiguration.videoFeedAlignedWithAudio;
                    }
                }
            }

            ReferenceFrameVideoRenderer result = new ReferenceFrameVideoRenderer(
                    context,
                    mediaCodecSelector,
                    5000L,
                    null,
                    true,
                    eventHandler,
                    eventListener,
                    50,
                    feedAlignedWithAudio);

            result.experimental_setFeedYieldEnabled(feedYieldEnabled);
            return result;
        }

        private MediaCodecAudioRenderer createAudioRenderer(Context context,
                                                            MediaCodecSelector mediaCodecSelector,
                                                            Handler eventHandler,
                                                            AudioRendererEventListener eventListener,
                                                            PlayerController playerController) {
            // Only the buffer configuration matters for audio; without it, feed yielding stays on.
            boolean feedYieldEnabled = true;
            if (playerController != null) {
                final MediaItemConfig config = playerController.buildCurrentConfig();
                if (config != null) {
                    final BufferConfiguration bufferConfiguration = config.bufferConfiguration;
                    if (bufferConfiguration != null) {
                        // Uses audioFeedAlignedWithVideo, the audio-side counterpart of the video
                        // flag.
                        feedYieldEnabled = bufferConfiguration.audioFeedAlignedWithVideo;
                    }
                }
            }

            // The null argument sits where the library renderer takes a DRM session manager, which
            // fits this factory accepting only a null DRM configuration. Audio capabilities come
            // from the shared per-context holder.
            MediaCodecAudioRenderer result = new MediaCodecAudioRenderer(
                    context,
                    mediaCodecSelector,
                    null,
                    true,
                    eventHandler,
                    eventListener,
                    AudioCapabilitiesHolder.getInstance(context).getCapabilities());

            result.experimental_setFeedYieldEnabled(feedYieldEnabled);
            return result;
        }

        /**
         * Once the type is supported, this dereferences playerController for the context,
         * selector, handler and dispatcher, so a null controller fails here. The second
         * RendererResult argument is always null from this factory.
         */
        @Override
        public RendererResult createRenderer(TrackType trackType, PlayerController playerController, DrmConfiguration drmConfiguration) {
            if (supportsTrackType(trackType, drmConfiguration)) {
                switch (trackType) {
                    case Audio:
                        return new RendererResult(
                                createAudioRenderer(playerController.getContext(),
                                        playerController.getMediaCodecSelector(),
                                        playerController.getMainHandler(),
                                        new AudioEventForwarder(playerController.getEventDispatcher()), playerController),
                                null
                        );
                    case Video:
                        return new RendererResult(
                                createVideoRenderer(playerController.getContext(),
                                        playerController.getMediaCodecSelector(),
                                        playerController.getMainHandler(),
                                        new VideoEventForwarder(playerController.getEventDispatcher()), playerController),
                                null
                        );
                }
            }
            // Reached for unsupported track types or when a DRM configuration is given.
            return null;
        }

        /**
         * Builds a full renderer with a PreferredDecoderSelector and no handler, listener or
         * controller, and returns it as the capabilities object. With no controller, video gets no
         * audio alignment and both renderers get feed yielding on.
         */
        @Override
        public RendererCapabilities createCapabilities(Context context,
                                                       TrackType trackType,
                                                       DrmConfiguration drmConfiguration) {
            if (supportsTrackType(trackType, drmConfiguration)) {
                switch (trackType) {
                    case Audio:
                        return createAudioRenderer(context,
                                new PreferredDecoderSelector(), null, null, null);
                    case Video:
                        return createVideoRenderer(context,
                                new PreferredDecoderSelector(), null, null, null);
                }
            }
            return null;
        }

        @Override
        public boolean supportsTrackType(TrackType trackType,
                                         DrmConfiguration drmConfiguration) {
            // Any other track type is refused even when no DRM configuration is given.
            if (trackType == TrackType.Audio || trackType == TrackType.Video) {
                // This builder creates only renderers without drm support
                return drmConfiguration == null;
            }
            return false;
        }

        @Override
        public boolean isSurfaceRequired() {
            return true;
        }
    }
}
