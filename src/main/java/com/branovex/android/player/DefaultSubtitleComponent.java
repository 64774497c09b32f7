/*
 * Supplies subtitle rendering by building ExoPlayer TextRenderers whose cues are drawn on a
 * SubtitleView found by the subtitle view id. The constructor registers a plugin that gives each
 * player a new SubtitleComponentKey, and createRenderer refuses to build a renderer for a player
 * without that key. Each renderer gets its own SubtitleViewOutput, which attaches itself as a
 * listener on the key and re-reads the view when the player reports ready. Capability queries use
 * a throwaway renderer built with no view, looper or key.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.android.util.ViewScanner;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.Collection;
import java.util.List;

public class DefaultSubtitleComponent implements PlayerComponent {

    class SubtitleRendererFactory implements ComponentFactory {

        /**
         * Receives cues from a TextRenderer and draws them on the view. As a view-container
         * callback it also scans for the view and re-reads it when the player is ready.
         */
        private class SubtitleViewOutput implements TextOutput, PlayerViewFactory.ViewContainerCallback {

            private SubtitleView subtitleView;

            SubtitleViewOutput(SubtitleView subtitleView) {
                this.subtitleView = subtitleView;
            }

            @Override
            public Collection<Pair<Integer, View>> createViews(ViewGroup parent) {
                // Lookup is left to ViewScanner, keyed by the subtitle view id and limited to the
                // SubtitleView type.
                return ViewScanner.scanForView(parent, SubtitleModule.subtitleViewId, SubtitleView.class);
            }

            @Override
            public void onPlayerReady(PlayerController player) {
                // Replaces the view captured at construction, so a view that was missing when the
                // renderer was built can still be picked up once the player is ready.
                subtitleView = (SubtitleView)player.getView(SubtitleModule.subtitleViewId);
            }

            @Override
            public void onCues(List<Cue> cues) {
                // Reads the field once, so the null check and setCues use the same reference even
                // if onPlayerReady replaces it in between; cues arriving with no view are logged
                // and dropped.
                SubtitleView localSubtitleView = subtitleView;
                if (localSubtitleView != null) {
                    localSubtitleView.setCues(cues);
                } else {
                    Logger.info("DefaultSubtitles", "onCues with null SubtitleView");
                }
            }
        }

        /**
         * The output is built first so it can be attached to the key before the renderer exists. A
         * null key skips attaching, which is how the capability path calls this.
         */
        private TextRenderer createTextRenderer(SubtitleView subtitleView, Looper handlerLooper, SubtitleComponentKey textOutput) {
            SubtitleViewOutput output = new SubtitleViewOutput(subtitleView);
            if(textOutput != null) textOutput.attachListener(output);
            return new TextRenderer(output, handlerLooper, decoderFactory);
        }

        @Override
        public boolean supportsTrackType(TrackType trackType, DrmConfiguration drmConfiguration) {
            // Only the Subtitle track type is accepted; the DRM configuration plays no part.
            return trackType == TrackType.Subtitle;
        }

        @Override
        public boolean isSurfaceRequired() {
            return false;
        }

        @Override
        public RendererResult createRenderer(TrackType type, PlayerController player, DrmConfiguration drmConfiguration) {
            // Any other track type gets null instead of a renderer.
            if(supportsTrackType(type, drmConfiguration)) {
                SubtitleView subtitleView = (SubtitleView) player.getView(SubtitleModule.subtitleViewId);
                // The key is required and its absence throws IllegalStateException, while a
                // missing view is only logged.
                SubtitleComponentKey textOutput = player.getComponent(SubtitleComponentKey.class);
                if (textOutput == null)
                    throw new IllegalStateException("ExoSubtitleComponent not found in PlayerController");

                // Applies the SubtitleStyle default colours, edge and typeface. With no view the
                // renderer is still built, and its output drops cues until onPlayerReady finds a
                // view.
                if (subtitleView != null)
                    subtitleView.setStyle(new CaptionStyleCompat(SubtitleStyle.DEFAULT_FOREGROUND_COLOR,
                            SubtitleStyle.DEFAULT_BACKGROUND_COLOR, SubtitleStyle.DEFAULT_WINDOW_COLOR,
                            SubtitleStyle.DEFAULT_EDGE_TYPE, SubtitleStyle.DEFAULT_EDGE_COLOR,
                            SubtitleStyle.DEFAULT_TYPEFACE));
                else
                    Logger.error("DefaultSubtitles", "SubtitleView component View not found.");
                // Cue callbacks are delivered on the looper of the player's main handler. The
                // result carries the subtitle view id next to the renderer.
                TextRenderer textRenderer = createTextRenderer(subtitleView, player.getMainHandler().getLooper(), textOutput);
                return new RendererResult(textRenderer, SubtitleModule.subtitleViewId);
            }
            return null;
        }

        @Override
        public RendererCapabilities createCapabilities(Context context, TrackType type, DrmConfiguration drmConfiguration) {
            if(supportsTrackType(type, drmConfiguration)) {
                // A TextRenderer is its own RendererCapabilities, so a renderer with no view,
                // looper or key is built just to be returned here.
                return createTextRenderer(null, null, null);
            }
            return null;
        }
    }

    /**
     * Plugin that creates the ExoSubtitleComponent for a player
     */
    private class SubtitleComponentProvider implements PlayerViewFactory {
        @Override
        public PlayerViewFactory.PlayerViewListener createViewComponent(PlayerController player) {
            // Each call makes a new key, so players do not share one.
            return new SubtitleComponentKey();
        }
    }

    /**
     * Component that links the subtitle output to the player
     */
    public static class SubtitleComponentKey extends AbstractViewBinder {
        @Override
        public Class id() {
            // The class itself is the id, matching the class that createRenderer passes to
            // player.getComponent.
            return SubtitleComponentKey.class;
        }
    }

    /**
     * Shared by every renderer built by this component's factories.
     */
    private SubtitleDecoderFactory decoderFactory;

    public DefaultSubtitleComponent() {
        decoderFactory = new ReflectiveSubtitleDecoderFactory(this);
        // Constructing the component registers the plugin, so each new instance registers one
        // more.
        PlayerSDK.registerPlayerControllerPlugin(new SubtitleComponentProvider());
    }

    @Override
    public ComponentFactory createFactory() {
        // Each call returns a new factory, and all of them use this component's decoder factory.
        return new SubtitleRendererFactory();
    }
}
