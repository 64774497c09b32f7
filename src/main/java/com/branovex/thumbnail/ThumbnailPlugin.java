/*
 * Registers the thumbnail feature with the player SDK and builds the provider that matches a
 * thumbnail track. onRegister installs a factory that gives each PlayerController its own
 * ThumbnailSession, adds a download resolver, and can also add a view plugin.
 * createThumbnailProvider resolves the track URL, picks a type from the track or the file
 * extension, and wraps a default data source in a caching loader when needed. It then returns a
 * JPG, WebVTT or BIF provider. The session holds the current provider, forwards requests and
 * download-source preparation to it, and binds the player's ThumbnailView to itself once the
 * player is ready.
 */
package com.branovex.thumbnail;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.android.datasource.DownloadTarget;
import com.branovex.android.datasource.SourceFactory;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.PlayerStateListener;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.android.player.track.TrackDescriptor;
import com.branovex.android.util.ViewScanner;
import com.branovex.utils.Logger;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Plugin that enables thumbnail support for the Player. It supports jpg,
 * vtt and bif thumbnails and can provide the thumbnail data as downloadable resources.
 */
public class ThumbnailPlugin extends PluginBase {

    /**
     * Resource id of the default thumbnail view that will allow the player to
     * know where on the screen to draw the thumbnails.
     */
    public static final int defaultThumbnailViewId = IdResources.presto_default_thumbnail_view;

    /**
     * Read only in onRegister, where it decides whether the view plugin factory is
     * registered.
     */
    private final boolean downloadSupport;

    /**
     * Creates a new version of this plugin
     *
     * @param downloadSupport  if the thumbnail view component should be registered.
     */
    public ThumbnailPlugin(boolean downloadSupport) {
        this.downloadSupport = downloadSupport;
    }

    @Override
    public String getName() {
        return "thumbnails";
    }

    @Override
    protected void onRegister() {
        // Register the factory that creates a new session for each player
        PlayerSDK.registerPlayerControllerPlugin(new ThumbnailSessionFactory());
        // Lets offline downloads ask for thumbnail files through ThumbnailDownloadResolver; this
        // is registered whatever downloadSupport is.
        PlayerSDK.registerDownloadablePlugin(new ThumbnailDownloadResolver());

        if (downloadSupport) {
            PlayerSDK.registerPlayerViewPlugin(new ThumbnailPluginFactory());
        }
    }

    /**
     * Creates a new thumbnail provider using the specified thumbnail data.
     *
     * @param thumbnailData the thumbnail data that will be used to locate the index file
     * @return the created provider
     */
    public static ThumbnailProvider createThumbnailProvider(PlayerController player,
                                                            ThumbnailTrack thumbnailData,
                                                            String baseUrl) {
        // Delegates with a null source, so the four-argument overload builds the default data
        // source.
        return createThumbnailProvider(player, thumbnailData, baseUrl, null);
    }

    /**
     * Creates a new thumbnail provider using the specified thumbnail data.
     *
     * @param thumbnailData the thumbnail data that will be used to locate the index file
     * @return the created provider
     */
    public static ThumbnailProvider createThumbnailProvider(PlayerController player,
                                                            ThumbnailTrack thumbnailData,
                                                            String baseUrl,
                                                            ThumbnailSource dataSource) {
        // The track resolves its URL against baseUrl. The string form goes to the JPG provider,
        // and the parsed Uri is used for the extension check and the other providers.
        final String thumbsUrl = thumbnailData.resolveUrl(baseUrl);
        final Uri thumbsUri = Uri.parse(thumbsUrl);
        // getThumbnailCount is used here as the provider type; zero means unset and falls back to
        // the file extension.
        int type = thumbnailData.getThumbnailCount();
        if (type == 0) {
            // Type was not set, lets make a guess based on the extension
            String lastSegment = thumbsUri.getLastPathSegment().toLowerCase();
            if (lastSegment.endsWith(".bif")) {
                type = 3;
            } else if (lastSegment.endsWith(".vtt")) {
                type = 2;
            } else if (lastSegment.endsWith(".jpg")) {
                type = 1;
            }
        }
        // A caller-supplied source is used as given; only the default source built from the
        // player's data provider can get the caching wrapper.
        if (dataSource == null) {
            dataSource = new DataSourceThumbnailLoader(player.getDataProviderOrCreate().createDataSource());


            // The caching wrapper is applied only for enabled tracks, and its flag is true only
            // when the track is not hidden.
            if (thumbnailData.isEnabled()) {
                // Wrap the source in a caching thumbnail loader
                dataSource = new CachedThumbnailLoader(dataSource, !thumbnailData.isHidden());
            }
        }

        ThumbnailProvider thumbnailProvider = null;
        // A type still at zero means no known extension matched, for example a .png file, so the
        // method throws instead of returning a provider.
        if (type == 0) {
            throw new IllegalArgumentException("Unable to infer the type of " +
                    "thumbnails from " + thumbsUrl + ". " +
                    "Please specify the ThumbnailData.type explicitly");
        }
        // A type set on the track other than 1, 2 or 3, such as 4, matches no case, and null is
        // returned.
        switch (type) {
            case 1:
                // The Point carries tile rows as x and thumbnails per tile as y; it is passed to
                // the JPG provider together with the timescale.
                thumbnailProvider =
                        new JpgThumbnailProvider(dataSource, player, thumbsUrl,
                                thumbnailData.getTimescale(),
                                new Point(thumbnailData.getTileRows(),
                                        thumbnailData.getThumbnailsPerTile()));
                break;
            case 2:
                thumbnailProvider = new WebVttThumbnailLoader(dataSource, player, thumbsUri);
                break;
            case 3:
                thumbnailProvider = new BifThumbnailLoader(dataSource, player, thumbsUri);
                break;
        }
        return thumbnailProvider;
    }

    /**
     * A simple view-component that will display thumbnails when requested
     */
    public static class ThumbnailViewPlugin extends PlayerViewPlugin.BasePlayerViewComponent<ThumbnailView> {

        @Override
        public int getViewId() {
            return 100;
        }

        /**
         * Makes the view visible before asking it to draw the thumbnail for the timestamp; with no
         * view attached, it only logs an error.
         */
        public void show(long timestamp, ThumbnailView.ThumbnailLayout layout) {
            ThumbnailView thumbView = getView();
            if (thumbView != null) {
                thumbView.setVisibility(View.VISIBLE);
                thumbView.showThumbnail(timestamp, layout);
            } else {
                Logger.error("ThumbsPlugin", "show() called but no ThumbnailView set");
            }
        }

        @Override
        protected void attachView(PlayerView playerView, ThumbnailView thumbnailView) {
            playerView.getRootView().addView(thumbnailView);
        }

        @Override
        protected ThumbnailView createView(PlayerView playerView) {
            return new ThumbnailView(playerView.getContext());
        }

        /**
         * Uses the same resource id that ThumbnailSession scans for in createViews and looks up in
         * onPlayerReady.
         */
        @Override
        protected int provideViewId() {
            return ThumbnailPlugin.defaultThumbnailViewId;
        }

        /**
         * GONE removes the view from layout as well as hiding it; with no view attached, it only
         * logs an error.
         */
        public void hide() {
            if (getView() != null) {
                getView().setVisibility(View.GONE);
            } else {
                Logger.error("ThumbsPlugin", "hide() called but no ThumbnailView set");
            }
        }
    }

    /**
     * Returns a new ThumbnailViewPlugin on each call; onRegister registers it only when
     * downloadSupport is true.
     */
    private static class ThumbnailPluginFactory implements PlayerViewPlugin {

        @Override
        public PlayerViewPlugin.PlayerViewComponent createComponent() {
            return new ThumbnailViewPlugin();
        }
    }

    /**
     * One session per player controller. Provider calls are forwarded to the current provider,
     * which onPlaybackConfigured and onRestoreState replace and onPlayerDestroyed and
     * onPlayerReleased clear.
     */
    static class ThumbnailSession implements PlayerViewFactory.PlayerViewPluginListener,
            ThumbnailProvider,
            PlayerStateListener {

        private final PlayerController player;
        /**
         * Null until onPlaybackConfigured, onRestoreState or loadThumbnails sets it; while null,
         * requestThumbnail does nothing and prepareSources returns null.
         */
        private ThumbnailProvider thumbnailProvider;
        private final PlayerEventListener bindingListener;
        /**
         * The view currently bound to this session as its provider; setThumbnailView keeps at most
         * one view bound at a time.
         */
        private ThumbnailView thumbnailView;

        ThumbnailSession(final PlayerController player) {
            // Both this session and the forwarding listener are registered here and removed
            // together in onPlayerDestroyed.
            this.bindingListener = new ForwardingListener(this);
            this.player = player;
            player.addListener(this);
            player.addListener(bindingListener);
            this.thumbnailView = null;
        }

        /**
         * Builds a DashThumbnailProvider from the player's thumbnail tracks only when no provider
         * exists yet and at least one track is listed; an empty list leaves the provider null.
         */
        final void loadThumbnails() {
            // If we don't have some thumbnails yet then lets figure out what to display
            if (thumbnailProvider != null) {
                return;
            }

            List<ThumbnailTrack> selectedVideoTracks = player.getThumbnailTracks();
            if (selectedVideoTracks.size() > 0) {
                DataSourceThumbnailLoader dataSource =
                        new DataSourceThumbnailLoader(player.getDataProviderOrCreate().createDataSource());

                // The caching flag is always false here, unlike createThumbnailProvider, which
                // derives it from isHidden.
                final ThumbnailSource thumbnailSource = new CachedThumbnailLoader(dataSource, false);

                thumbnailProvider = new DashThumbnailProvider(thumbnailSource, player, selectedVideoTracks);
            }
        }

        /**
         * Unbinds the old view before binding the new one, so a replaced view no longer points at
         * this session. Passing the currently bound view again, or null when nothing is bound,
         * does nothing.
         */
        private void setThumbnailView(ThumbnailView thumbnailView) {
            if (thumbnailView == this.thumbnailView) {
                return;
            }

            if (this.thumbnailView != null) {
                this.thumbnailView.setThumbnailProvider(null);
            }

            this.thumbnailView = thumbnailView;

            if (this.thumbnailView != null) {
                this.thumbnailView.setThumbnailProvider(this);
            }
        }

        @Override
        public Collection<Pair<Integer, View>> createViews(ViewGroup parent) {
            // Delegates to ViewScanner with the default thumbnail view id and the ThumbnailView
            // class.
            return ViewScanner.scanForView(parent,
                    ThumbnailPlugin.defaultThumbnailViewId,
                    ThumbnailView.class);
        }

        @Override
        public void requestThumbnail(long timestamp, Callback callback) {
            // Requests made before a provider exists are dropped without calling the callback.
            if (thumbnailProvider != null) {
                thumbnailProvider.requestThumbnail(timestamp, callback);
            }
        }

        @Override
        public void onPlayerDestroyed(PlayerController player) {
            // Clearing the provider makes any later requestThumbnail and prepareSources calls do
            // nothing.
            thumbnailProvider = null;
            player.removeListener(this);
            player.removeListener(bindingListener);
        }

        @Override
        public void onRestoreState(PlayerController player, Bundle bundle) {
            ThumbnailTrack thumbnailTrack =
                    bundle.getParcelable("com.branovex.thumbnail.data");
            String thumbnailUrl = bundle.getString("INTENT_URL");
            // Both the track and the URL must be in the bundle; if either is missing, the current
            // provider is kept.
            if (thumbnailTrack != null && thumbnailUrl != null) {
                thumbnailProvider = createThumbnailProvider(player,
                        thumbnailTrack,
                        thumbnailUrl);
                // The track is added to the player and marked precise only after
                // createThumbnailProvider has read it.
                player.addTrack(thumbnailTrack);
                thumbnailTrack.setPrecise(true);
            }
        }

        @Override
        public void onPlaybackConfigured(PlayerController player, MediaItemConfig config) {
            final List<TrackDescriptor> trackDescriptors = config.tracks;
            final String url = config.contentUrl;
            // Only the first THUMBNAIL descriptor is used, since the loop breaks after building
            // its provider; if there is none, the provider is left unchanged.
            for (TrackDescriptor trackDescriptor : trackDescriptors) {
                if (trackDescriptor.type == TrackDescriptor.TrackType.THUMBNAIL) {
                    final ThumbnailTrack track = new ThumbnailTrack();
                    track.setUrlTemplate(trackDescriptor.url);
                    // The descriptor's timing fields carry the grid layout: endUs becomes tile
                    // rows, durationUs thumbnails per tile and startUs the timescale, with the
                    // first two cast to int.
                    track.setTileRows((int) trackDescriptor.endUs);
                    track.setThumbnailsPerTile((int) trackDescriptor.durationUs);
                    track.setTimescale(trackDescriptor.startUs);
                    track.setPrecise(true);
                    // config.contentUrl is the base URL against which the track's URL template is
                    // resolved.
                    thumbnailProvider = createThumbnailProvider(player, track, url);
                    player.addTrack(track);
                    break;
                }
            }
        }

        @Override
        public DownloadTarget[] prepareSources(String assetId,
                                               File rootDirectory,
                                               Bundle configuration) {
            if (thumbnailProvider != null) {
                return thumbnailProvider.prepareSources(assetId, rootDirectory, configuration);
            }
            return null;
        }

        @Override
        public void onPlayerReady(PlayerController playerController) {
            // The cast expects the view under the default id to be a ThumbnailView; if the lookup
            // gives null, any bound view is unbound.
            setThumbnailView((ThumbnailView) playerController.getView(defaultThumbnailViewId));
        }

        @Override
        public void onPlayerReleased(PlayerController playerController) {
            // Detach data source
            thumbnailProvider = null;
        }

        @Override
        public Class id() {
            return ThumbnailProvider.class;
        }
    }

    /**
     * Creates a separate ThumbnailSession for each PlayerController it is given, so each player
     * keeps its own provider and view binding.
     */
    private static class ThumbnailSessionFactory implements PlayerViewFactory {

        @Override
        public PlayerViewFactory.PlayerViewListener createViewComponent(PlayerController playerController) {
            return new ThumbnailSession(playerController);
        }
    }


    /**
     * Builds download targets for offline storage from a configuration bundle, without any
     * playback session.
     */
    private static class ThumbnailDownloadResolver implements SourceFactory {
        @Override
        public DownloadTarget[] createSources(String assetId,
                                              File rootDirectory,
                                              Bundle configuration) {
            ThumbnailTrack thumbnailTrack =
                    configuration.getParcelable("com.branovex.thumbnail.data");
            String thumbnailUrl = configuration.getString("INTENT_URL");
            // Without both a track and a URL in the bundle, there is nothing to download and null
            // is returned.
            if (thumbnailTrack != null && thumbnailUrl != null) {
                PlayerController playerController = new PlayerController(PlayerSDK.getContext());
                // Any exception from building the provider or preparing sources, such as the
                // IllegalArgumentException for an unrecognised extension, is logged and null is
                // returned.
                try {
                    ThumbnailProvider thumbnailProvider =
                            createThumbnailProvider(playerController, thumbnailTrack, thumbnailUrl);
                    if (thumbnailProvider != null) {
                        return thumbnailProvider.prepareSources(assetId, rootDirectory, configuration);
                    }
                } catch (Exception ex) {
                    Logger.warn("ThumbsPlugin", "Error while creating thumbnail download resource: " + ex.getMessage());
                }
            }
            return null;
        }
    }
}
