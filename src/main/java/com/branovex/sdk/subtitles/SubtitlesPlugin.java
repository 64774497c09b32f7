/*
 * Wires subtitle support into the player SDK when registered: onRegister installs a view-component
 * provider, a renderer factory, a player-view plugin, the native subtitle library and a subtitle
 * manager. The renderer factory builds a SubtitleRenderer for subtitle tracks only while
 * subtitlesEnabled is true, and requires a SubtitlesPluginComponent on the player controller, to
 * which the new renderer is attached as a listener.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;

import com.branovex.android.PluginBase;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.AbstractViewBinder;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlayerComponent;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.RendererCapabilities;

public class SubtitlesPlugin extends PluginBase {

    /**
     * Read by supportsTrackType each time a renderer or capabilities object is requested, so a
     * change affects only later requests.
     */
    private boolean subtitlesEnabled = true;

    /**
     * Takes its value when ResourceIds initializes, because the source field is assigned in a
     * static block.
     */
    public static final int subtitlesViewId = ResourceIds.presto_branovex_subtitles_view;

    public void setSubtitlesEnabled(boolean enabled) {
        this.subtitlesEnabled = enabled;
    }

    @Override
    protected void onRegister() {
        // Register plugin to player controller
        PlayerSDK.registerPlayerControllerPlugin(new SubtitlesComponentProvider());
        PlayerSDK.registerRenderer(new SubtitleRendererFactory());
        PlayerSDK.registerPlayerViewPlugin(new SubtitleViewComponent(this));
        NativeLibraryLoader.registerLibrary("subtitlesplugin");
        PlayerSDK.subtitleManager = new SubtitlesPlayerExtension();

    }

    public boolean isSubtitlesEnabled() {
        return subtitlesEnabled;
    }

    private class SubtitleRendererFactory implements PlayerComponent {

        @Override
        public ComponentFactory createFactory() {
            return new SubtitleRendererProvider();
        }

        class SubtitleRendererProvider implements ComponentFactory {

            @Override
            public RendererResult createRenderer(TrackType trackType, PlayerController player, DrmConfiguration drmConfiguration) throws BranovexPlayerException {
                // Returning null for an unsupported type, including when subtitles are disabled,
                // produces no renderer for it.
                if (!supportsTrackType(trackType, drmConfiguration)) {
                    return null;
                }
                // May be null if the controller has no such view; the renderer tolerates a null
                // view and can take one later through onPlayerReady.
                BitmapSubtitleView subtitleView = (BitmapSubtitleView) player.getView(ResourceIds.presto_branovex_subtitles_view);
                // Needs the component created by SubtitlesComponentProvider, which onRegister()
                // installs. Without it this throws IllegalStateException.
                SubtitlesPluginComponent viewBinder = player.getComponent(SubtitlesPluginComponent.class);
                if (viewBinder == null) {
                    throw new IllegalStateException("SubtitlesPluginComponent not found in PlayerController");
                }

                // The renderer's handler runs on the player's main looper.
                SubtitleRenderer subtitleRenderer = new SubtitleRenderer(subtitleView, player.getMainHandler().getLooper(), player);
                viewBinder.attachListener(subtitleRenderer);
                return new RendererResult(subtitleRenderer, null);
            }

            @Override
            public RendererCapabilities createCapabilities(Context context, TrackType trackType, DrmConfiguration drmConfiguration) {
                // Returns the shared static capabilities instance rather than a new one.
                if (supportsTrackType(trackType, drmConfiguration)) {
                    return SubtitleRenderer.capabilities;
                } else {
                    return null;
                }
            }

            @Override
            public boolean isSurfaceRequired() {
                return true;
            }

            @Override
            public boolean supportsTrackType(TrackType trackType, DrmConfiguration drmConfiguration) {
                // Both conditions must hold; with subtitles disabled, neither renderer nor
                // capabilities are created.
                return isSubtitlesEnabled() && trackType == TrackType.Subtitle;
            }
        }
    }

    private static class SubtitlesPluginComponent extends AbstractViewBinder {

        @Override
        public Class id() {
            // Returns its own class, the same key createRenderer passes to getComponent.
            return SubtitlesPluginComponent.class;
        }

    }

    private static class SubtitleViewComponent implements PlayerViewPlugin {

        private SubtitlesPlugin plugin;

        public SubtitleViewComponent(SubtitlesPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public PlayerViewComponent createComponent() {
            // Builds a new SubtitleViewPlugin on each call, all sharing this plugin instance.
            return new SubtitleViewPlugin(plugin);
        }

        @Override
        public String toString() {
            return "SubtitleViewComponent";
        }

    }

    private static class SubtitlesComponentProvider implements PlayerViewFactory {

        private SubtitlesPluginComponent component = null;

        @Override
        public PlayerViewListener createViewComponent(PlayerController game) {
            // Each call makes a fresh component and replaces the stored one, so the field holds
            // only the latest.
            component = new SubtitlesPluginComponent();
            return component;
        }

    }

}
