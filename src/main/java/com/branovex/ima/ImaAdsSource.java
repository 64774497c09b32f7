/*
 * Ad handler that wraps the content media source in an AdsMediaSource driven by an inner
 * AdsLoader, which delegates to an ImaAdsLoader built either straight from the tag url or from a
 * VAST response fetched on a background Loader. setPlayerController must come before attach, and
 * it also hands the ExoPlayer to the inner loader. Player state changes and ad-insertion
 * discontinuities are translated into onAdStarted and onAdEnded analytics events, using AdHelper
 * to describe the ad IMA is currently playing. Without a tag url no ImaAdsLoader exists, and
 * starting the loader then reports an empty ad playback state.
 */
package com.branovex.ima;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.android.PlayerSDK;
import com.branovex.android.analytics.AdsHandler;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.RendererFactory;
import com.branovex.utils.Logger;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RetryCounter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An ads source which can load IMA ads. The tag url is optional and can be null.
 */
final class ImaAdsSource implements AdsHandler {
    private final ImaAdsLoaderImpl adsLoader;
    private PlayerController playerController;
    private final AdsLoader.AdViewProvider adViewProvider;

    ImaAdsSource(AdTagConfig config, ImaSdkSettings settings) {
        super();
        adsLoader = new ImaAdsLoaderImpl(settings);
        this.adViewProvider = new AdViewProviderImpl(AdHelper.createLayout());
        // Passing true builds the ImaAdsLoader synchronously from the url; the download path is
        // taken only when applyConfig gets false.
        this.applyConfig(config, true);
    }

    /**
     * A null config or null url leaves the IMA loader unbuilt, which later makes start report the
     * empty ad state.
     */
    private void applyConfig(AdTagConfig config, boolean immediate) {
        if (config != null) {
            if (config.url != null) {
                adsLoader.requestAds(config, immediate);
            }
        }
    }

    @Override
    public long getAdOffset(long contentOffset) {
        // Ad and content positions are treated as the same timeline here, so the offset is
        // returned unchanged.
        return contentOffset;
    }

    public TrackInfo getCurrentAdInfo() {
        return adsLoader.buildCurrentAdInfo();
    }

    @Override
    public void attach(MediaItemConfig mediaItemConfig, RendererFactory rendererFactory, final AdsListener listener) {
        // Without a controller no content source can be built, so the failure goes to the listener
        // instead of throwing.
        if (playerController == null) {
            listener.onAdError(new IllegalArgumentException("PlayerController is null"));
            return;
        }
        final AdsMediaSource adsMediaSource = new AdsMediaSource(
                playerController.buildMediaSource(mediaItemConfig, rendererFactory),
                playerController.getDataProviderOrCreate(),
                adsLoader, adViewProvider);
        // Ad data on the media item lets the ads source accept ads that arrive after preparation.
        if (mediaItemConfig.adsData != null) {
            adsMediaSource.setMayInsertAsyncAds(true);
        }
        listener.onAdMediaSource(adsMediaSource);
    }

    @Override
    public ViewGroup getAdContainer() {
        return adViewProvider.getAdViewGroup();
    }

    /**
     * While an ad plays, READY reports the current ad as started and ENDED reports it as ended.
     * While content plays, READY and BUFFERING both report onAdEnded, so this fires on such
     * transitions whether or not an ad ran just before.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player player = null;
        if (playerController != null) {
            player = playerController.getExoPlayer();
        }
        if (player != null) {
            if (player.isPlayingAd()) {
                switch (playbackState) {
                    case Player.STATE_READY:
                        TrackInfo info = getCurrentAdInfo();
                        if (info != null) {
                            playerController.getAnalyticsCallbacks().onAdStarted(info);
                        } else {
                            Logger.error("ImaAdsLoader", "Unexpected nulled ad, not sending ad started event");
                        }
                        break;
                    case Player.STATE_ENDED:
                        playerController.getAnalyticsCallbacks().onAdEnded();
                        break;
                }
            } else {
                switch (playbackState) {
                    case Player.STATE_READY:
                    case Player.STATE_BUFFERING:
                        playerController.getAnalyticsCallbacks().onAdEnded();
                        break;
                }
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Only ad-insertion transitions matter: entering an ad reports it as started, returning to
        // content reports the ad as ended.
        if (reason == Player.DISCONTINUITY_REASON_AD_INSERTION) {
            if (playerController != null) {
                Player player = playerController.getExoPlayer();
                if (player != null) {
                    if (player.isPlayingAd()) {
                        TrackInfo info = getCurrentAdInfo();
                        if (info != null) {
                            playerController.getAnalyticsCallbacks().onAdStarted(info);
                        } else {
                            Logger.error("ImaAdsLoader", "Unexpected nulled ad, not sending ad started event");
                        }
                    } else {
                        playerController.getAnalyticsCallbacks().onAdEnded();
                    }
                }
            }
        }
    }

    @Override
    public void release() {
        adsLoader.release();
    }


    @Override
    public void setPlayerController(PlayerController playerController) {
        // Re-setting the same controller is a no-op, so no extra ended event or player rebind
        // happens.
        if (this.playerController == playerController) {
            return;
        }
        if (this.playerController != null) {
            // An ad still reported by IMA is closed on the outgoing controller's analytics before
            // the switch, so that controller does not keep an open ad.
            if (getCurrentAdInfo() != null) {
                // Close the running ad on the previous controller
                this.playerController.getAnalyticsCallbacks().onAdEnded();
            }
        }
        this.playerController = playerController;
        // A null controller detaches the player from the inner loader, and a later rebuild will
        // use no player either.
        this.adsLoader.setPlayer(playerController != null ? playerController.getExoPlayer() : null);
    }

    private final class AdViewProviderImpl implements AdsLoader.AdViewProvider {

        final ViewGroup adViewGroup;

        AdViewProviderImpl(ViewGroup adViewGroup) {
            this.adViewGroup = adViewGroup;
        }

        @Override
        public ViewGroup getAdViewGroup() {
            return adViewGroup;
        }

        @Override
        public View[] getAdOverlayViews() {
            // No views are declared as overlays over the ad container.
            return new View[0];
        }
    }

    /**
     * Keeps the player, event listener, view provider and content types it receives so that
     * rebuildImaLoader can replay them onto each new ImaAdsLoader; it is also the callback for the
     * VAST download.
     */
    private final class ImaAdsLoaderImpl implements AdsLoader, Loader.Callback<ImaAdsSource.VastDownloader> {

        private final ImaSdkSettings settings;
        private final Loader loader;
        private ImaAdsLoader imaLoader;
        private Player player;
        private EventListener eventListener;
        private int[] contentTypes;
        private AdViewProvider adViewProvider;
        /**
         * True from the start of a download until any of its three load callbacks runs; while set,
         * no empty ad state is reported.
         */
        boolean loadInProgress = false;

        private ImaAdsLoaderImpl(ImaSdkSettings settings) {
            super();
            this.settings = settings;
            loader = new Loader("Loader:AdsLoaderImpl");
        }

        /**
         * Builds the info of the ad currently played by IMA, or null if there is no IMA loader.
         */
        private TrackInfo buildCurrentAdInfo() {
            final ImaAdsLoader loader = this.imaLoader;
            if (loader == null) {
                return null;
            }
            // Describes the ad as a group of one with unknown content duration; a null current ad
            // yields null.
            return AdHelper.createAdInfo(loader.getCurrentAd(), 1, C.TIME_UNSET);
        }

        /**
         * The previous loader is stopped and released before being replaced. A schedule delay of
         * C.TIME_UNSET keeps the IMA default; a downloaded response takes precedence over the tag
         * url. Stored content types and player are reapplied, and if start was already called with
         * both a listener and view provider, the new loader is started at once.
         */
        private void rebuildImaLoader(AdTagConfig config, String adString) {
            if (imaLoader != null) {
                imaLoader.stop();
                imaLoader.release();
            }
            ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(PlayerSDK.getContext());
            if (settings != null) {
                builder.setImaSdkSettings(settings);
            }
            if (config.scheduleDelayMs != C.TIME_UNSET) {
                builder.setManualScheduleAdDelayMs(config.scheduleDelayMs);
            }
            builder.setStallAdTimeoutMs(config.stallTimeoutMs);

            if (adString != null) {
                imaLoader = builder.buildForAdsResponse(adString);
            } else {
                imaLoader = builder.buildForAdTag(Uri.parse(config.url));
            }
            if (contentTypes != null) {
                imaLoader.setSupportedContentTypes(contentTypes);
            }
            imaLoader.setPlayer(player);
            if (eventListener != null && adViewProvider != null) {
                start(eventListener, adViewProvider);
            }
        }

        // Either builds the IMA loader for the tag url right away or downloads the ad response first
        private void requestAds(AdTagConfig config, boolean immediate) {
            // With immediate false the tag is fetched first and the loader is built only in
            // onLoadCompleted.
            if (immediate) {
                rebuildImaLoader(config, null);
            } else {
                loadInProgress = true;
                this.loader.startLoading(new VastDownloader(config), this, RetryCounter.DEFAULT_LIVE);
            }
        }

        /**
         * Stays silent while a download is pending or before start has supplied a listener.
         */
        private void notifyEmptyAdState() {
            if (!loadInProgress && eventListener != null) {
                eventListener.onAdPlaybackState(AdsMediaSource.DUMMY_STATE);
            }
        }

        @Override
        public Loader.LoadErrorAction onLoadError(VastDownloader loadable,
                                                  long elapsedRealtimeMs,
                                                  long loadDurationMs,
                                                  IOException error,
                                                  RetryCounter retryCounter) {
            Logger.error("ImaAdsLoader", "Ad load error", error);
            // Cleared before notifying, since notifyEmptyAdState does nothing while a load is in
            // progress.
            loadInProgress = false;
            notifyEmptyAdState();
            return null;
        }

        @Override
        public void onLoadCompleted(VastDownloader loadable, long elapsedRealtimeMs, long loadDurationMs, RetryCounter counter) {
            try {
                String vastResponse = loadable.getResponseBody();
                // Only the first parse event is inspected: a root tag such as "vast" uppercases to
                // "VAST" and passes the endsWith check, so the loader is rebuilt from the response
                // body. Any other root, or a parse exception, leaves the current loader as it is.
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(vastResponse));
                int type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    if (parser.getName().toUpperCase().endsWith("VAST")) {
                        Logger.debug("ImaAdsLoader", "Ad load completed, creating ads loader");
                        rebuildImaLoader(loadable.getConfig(), loadable.getResponseBody());
                    } else {
                        Logger.debug("ImaAdsLoader", "Ad load completed, not a VAST. Ignoring ad response.");
                    }
                }
            } catch (Exception e) {
                Logger.error("ImaAdsLoader", "Error while parsing ad: ", e);
            }
            // Cleared in every case, including after a parse exception caught above.
            loadInProgress = false;
        }

        @Override
        public void onLoadCanceled(VastDownloader loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released, RetryCounter retryCounter) {
            Logger.info("ImaAdsLoader", "Ad load canceled");
            loadInProgress = false;
            // A cancelled download is treated like a failed one: playback gets an empty ad state.
            notifyEmptyAdState();
        }

        @Override
        public void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, IOException exception) {
            if (imaLoader != null) {
                imaLoader.handlePrepareError(adGroupIndex, adIndexInAdGroup, exception);
            }
        }

        @Override
        public void release() {
            if (imaLoader != null) {
                imaLoader.release();
            }
        }

        @Override
        public synchronized void setPlayer(Player player) {
            this.player = player;
            if (imaLoader != null) {
                imaLoader.setPlayer(player);
            }
        }

        @Override
        public void setSupportedContentTypes(int... contentTypes) {
            // Stored for replay onto loaders built later.
            this.contentTypes = contentTypes;
            if (imaLoader != null) {
                imaLoader.setSupportedContentTypes(contentTypes);
            }
        }

        @Override
        public synchronized void start(EventListener eventListener, AdViewProvider adViewProvider) {
            // Listener and provider are stored before the player check, so a rebuild can retry
            // start; without a player that retry is dropped again.
            this.eventListener = eventListener;
            this.adViewProvider = adViewProvider;
            if (player == null) {
                Logger.info("ImaAdsLoader", "Starting ImaAdsLoader without Player. Dropping request.");
                return;
            }
            if (imaLoader != null) {
                imaLoader.start(eventListener, adViewProvider);
            } else {
                // There are no tags, we need to send an empty ad state
                notifyEmptyAdState();
            }
        }

        @Override
        public void stop() {
            // Clearing these keeps rebuildImaLoader from restarting a loader after stop.
            this.eventListener = null;
            this.adViewProvider = null;
            if (imaLoader != null) {
                imaLoader.stop();
            }
        }
    }

    /**
     * Downloads the ad response of an ad tag url.
     */
    private static final class VastDownloader implements Loader.Loadable {
        /**
         * Carries the config so onLoadCompleted can rebuild the loader with the same timeout and
         * delay.
         */
        private final AdTagConfig config;
        private String responseBody;
        private boolean cancelled;

        VastDownloader(AdTagConfig config) {
            this.config = config;
            this.responseBody = null;
        }

        AdTagConfig getConfig() {
            return config;
        }

        String getResponseBody() {
            return responseBody;
        }

        @Override
        public void cancelLoad() {
            cancelled = true;
        }

        @Override
        public void load() throws IOException, InterruptedException {
            // Reads the url in 4096-byte chunks until end of stream. Cancellation is checked only
            // between reads, so a blocking read still has to return. responseBody is set only for
            // an uncancelled load and stays null otherwise; the bytes are decoded with the
            // platform default charset, and the stream is closed even when reading throws.
            URL url = new URL(config.url);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            InputStream stream = null;
            try {
                stream = url.openConnection().getInputStream();
                while (!cancelled) {
                    int length = stream.read(data);
                    if (length > 0) {
                        buffer.write(data, 0, length);
                    } else {
                        break;
                    }
                }
                if (!cancelled) {
                    responseBody = buffer.toString();
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
    }
}
