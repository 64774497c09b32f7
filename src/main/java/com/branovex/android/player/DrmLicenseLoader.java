/*
 * Fetches or releases offline DRM licences for a manifest without ever starting playback. A
 * builder gathers the inputs; each requestLoad or requestRemove call makes a fresh
 * PlayerController, builds its video and audio renderers on a worker thread to create DRM session
 * managers, then either reads the init data through the first supporting plugin and requests
 * licences, or removes them. Success or failure is posted to the main thread, where the player is
 * destroyed before the listener hears the outcome.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmInitDataPair;
import com.branovex.android.drm.WorkerThread;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;

import java.util.concurrent.Callable;

/**
 * Loads the offline licences of a content, or removes them, without playing it. The DRM init data
 * is read from the manifest and the DRM session managers of a player that is never opened fetch
 * and store the keys. Work runs on a worker thread; the listener is called on the main thread.
 */
public class DrmLicenseLoader {

    /**
     * Used both as the log tag and as the worker thread name.
     */
    private static final String TAG = "DrmLicenseLoader";

    /**
     * Receives the outcome of a load or removal.
     */
    public interface LicenseLoaderListener {
        void onLicenseLoaded();

        void onLicenseError(BranovexPlayerException e);

        void onLicenseRemoved();
    }

    /**
     * Builds a {@link DrmLicenseLoader}.
     */
    public static class DrmLicenseLoaderBuilder {
        private final Context context;
        private final String url;
        private final DrmConfiguration drmConfiguration;
        private final LicenseLoaderListener listener;
        private int contentType;
        private boolean mergeAdaptationSets;
        /**
         * May stay null; it is passed to the plugin's createManifestFilter as is.
         */
        private ManifestFilter manifestFilter;
        /**
         * Null means the player's own data provider is used when the manifest is loaded.
         */
        private HeaderDataSourceFactory dataSourceFactory;

        /**
         * @param context          a context
         * @param url              the manifest URL
         * @param drmConfiguration the DRM configuration, with the offline id to store the keys under
         * @param listener         receives the outcome
         */
        public DrmLicenseLoaderBuilder(Context context, String url, DrmConfiguration drmConfiguration, LicenseLoaderListener listener) {
            this.context = context;
            this.url = url;
            this.drmConfiguration = drmConfiguration;
            this.listener = listener;
            // DASH unless set
            this.contentType = 0;
        }

        /**
         * Sets the content type of the manifest: 0 DASH, 1 HLS, 2 SmoothStreaming, 3 MP4.
         */
        public DrmLicenseLoaderBuilder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Handed to the manifest loader (for DASH: merge the adaptation sets, as the download does).
         */
        public DrmLicenseLoaderBuilder setMergeAdaptationSets(boolean mergeAdaptationSets) {
            this.mergeAdaptationSets = mergeAdaptationSets;
            return this;
        }

        /**
         * Sets the filter the manifest passes before its DRM init data is read.
         */
        public DrmLicenseLoaderBuilder setManifestFilter(ManifestFilter manifestFilter) {
            this.manifestFilter = manifestFilter;
            return this;
        }

        /**
         * Sets the data sources the manifest is loaded with; by default the player's.
         */
        public DrmLicenseLoaderBuilder configureNetwork(HeaderDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
            return this;
        }

        public DrmLicenseLoader build() {
            return new DrmLicenseLoader(this);
        }
    }

    private final Context context;
    private final String url;
    private final DrmConfiguration drmConfiguration;
    private final LicenseLoaderListener listener;
    private final int contentType;
    private final boolean mergeAdaptationSets;
    private final ManifestFilter manifestFilter;
    private final HeaderDataSourceFactory dataSourceFactory;
    /**
     * Always bound to the main looper whatever thread builds the loader, so listener callbacks
     * never run on the worker thread.
     */
    private final Handler mainHandler;

    private DrmLicenseLoader(DrmLicenseLoaderBuilder builder) {
        this.context = builder.context;
        this.url = builder.url;
        this.drmConfiguration = builder.drmConfiguration;
        this.listener = builder.listener;
        this.contentType = builder.contentType;
        this.mergeAdaptationSets = builder.mergeAdaptationSets;
        this.manifestFilter = builder.manifestFilter;
        this.dataSourceFactory = builder.dataSourceFactory;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Loads the licences for the manifest's DRM init data and stores them.
     */
    public void requestLoad() {
        // Each call makes its own player and worker thread, so overlapping calls do not share
        // state.
        start(true);
    }

    /**
     * Releases the stored licences of the DRM configuration.
     */
    public void requestRemove() {
        start(false);
    }

    /**
     * The player is made on the caller's thread, like any controller, and destroyed on the main
     * thread before the listener is called; the work between runs on a worker thread.
     */
    private void start(final boolean load) {
        // Created before the worker starts so both result callbacks can reach it and destroy it on
        // every path.
        final PlayerController player = new PlayerController(context);
        new WorkerThread(TAG, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Runs first on both paths, because loading and removal both need the session
                // managers that building the renderers registers with the player.
                createDrmSessions(player);
                if (load) {
                    load(player);
                } else {
                    // Removal needs no manifest, so no plugin lookup or manifest load happens
                    // here.
                    player.removeLicenses();
                }
                return null;
            }
        }, new WorkerThread.ResultCallback() {
            @Override
            public void onError(final WorkerThread.WorkerError error) {
                // A BranovexPlayerException from the work keeps its own codes; any other cause is
                // wrapped with the generic licence-loading codes and its message.
                final Throwable cause = error.getCause();
                final BranovexPlayerException e = cause instanceof BranovexPlayerException
                        ? (BranovexPlayerException) cause
                        : new BranovexPlayerException(2, 19, "Error while loading licenses: " + cause.getMessage(), cause);
                Logger.error(TAG, e.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Destroyed before the listener runs, so a listener that starts another
                        // request never overlaps with this player.
                        player.destroy();
                        listener.onLicenseError(e);
                    }
                });
            }

            @Override
            public void onSuccess(Object payload) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        player.destroy();
                        if (load) {
                            listener.onLicenseLoaded();
                        } else {
                            listener.onLicenseRemoved();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the video and audio renderers for the DRM configuration: building them creates the
     * DRM session managers, which register with the player.
     */
    private void createDrmSessions(PlayerController player) throws BranovexPlayerException {
        try {
            // Blocks the worker thread until the SDK has initialised; any throwable is reported
            // with its own initialisation codes.
            PlayerSDK.waitForInit();
        } catch (Throwable t) {
            throw new BranovexPlayerException(2, 8, "Error while initializing the SDK", t);
        }
        // The returned renderers are not kept; only the side effect of building them matters.
        PlayerModelBuilderRegistry registry = new PlayerModelBuilderRegistry();
        registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Video);
        registry.createTrackRenderer(player, drmConfiguration, PlayerComponent.TrackType.Audio);
    }

    /**
     * Reads the DRM init data from the manifest and loads the licences for it.
     */
    private void load(PlayerController player) throws BranovexPlayerException {
        // Looked up outside the try, so a missing plugin keeps its own error codes instead of
        // being rewrapped as a manifest failure.
        RendererFactory plugin = findPlugin();
        DrmInitDataPair initData;
        try {
            // Example: with no factory set on the builder, the player's provider is fetched or
            // created for this download.
            HeaderDataSourceFactory factory = dataSourceFactory != null ? dataSourceFactory : player.getDataProviderOrCreate();
            initData = plugin.createManifestFilter(manifestFilter).loadManifest(url, mergeAdaptationSets, factory);
        } catch (Exception e) {
            throw new BranovexPlayerException(2, 7, "Error while loading the manifest: " + e.getMessage(), e);
        }
        // Both init data entries from the pair are passed in order for the licence requests.
        player.requestLicenses(initData.firstInitData, initData.secondInitData);
    }

    private RendererFactory findPlugin() throws BranovexPlayerException {
        // Plugins are tried in the order the SDK returns them; the first that supports the content
        // type and DRM configuration wins.
        for (RendererFactory plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isSupported(contentType, drmConfiguration)) {
                return plugin;
            }
        }
        throw new BranovexPlayerException(2, 11, "No playback plugin is found", null);
    }
}
