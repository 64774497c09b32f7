// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads ads with the IMA SDK for an ad tag or an ads response, and hands the ad breaks to the
 * {@link com.google.android.exoplayer2.source.ads.AdsMediaSource} as an {@link AdPlaybackState}.
 * It is the SDK's ad player: each ad the SDK loads goes into the state with its media file; when
 * the player has left an ad, the ad is marked played and the SDK hears that it has ended.
 */
public final class ImaAdsLoader implements AdsLoader, com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener,
        AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, VideoAdPlayer, Player.EventListener {

    /**
     * Content within this many milliseconds of its end counts as ended for the ads (post-rolls
     * start); C.TIME_UNSET turns the threshold off. Shared by all loaders.
     */
    public static long THRESHOLD_END_OF_CONTENT_MS = 5000;

    /** Builds {@link ImaAdsLoader}s. */
    public static final class Builder {

        private final Context context;
        @Nullable
        private ImaSdkSettings imaSdkSettings;
        private long manualScheduleAdDelayMs = C.TIME_UNSET;
        private int stallAdTimeoutMs = C.LENGTH_UNSET;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        /** Delay before ads whose schedule the app sets itself are requested. */
        public Builder setManualScheduleAdDelayMs(long manualScheduleAdDelayMs) {
            this.manualScheduleAdDelayMs = manualScheduleAdDelayMs;
            return this;
        }

        /** How long an ad may stall before it is skipped. */
        public Builder setStallAdTimeoutMs(int stallAdTimeoutMs) {
            this.stallAdTimeoutMs = stallAdTimeoutMs;
            return this;
        }

        /** A loader that requests the ads of an ad tag URL. */
        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(this, adTagUri, null);
        }

        /** A loader for an ads response (VAST/VMAP document) already at hand. */
        public ImaAdsLoader buildForAdsResponse(String adsResponse) {
            return new ImaAdsLoader(this, null, adsResponse);
        }
    }

    private final Context context;
    @Nullable
    private final Uri adTagUri;
    @Nullable
    private final String adsResponse;
    @Nullable
    private final ImaSdkSettings imaSdkSettings;
    private final long manualScheduleAdDelayMs;
    private final int stallAdTimeoutMs;

    @Nullable
    private Player player;
    private int[] supportedContentTypes = new int[0];
    @Nullable
    private EventListener eventListener;
    @Nullable
    private com.google.ads.interactivemedia.v3.api.AdsLoader imaAdsLoader;
    @Nullable
    private AdDisplayContainer adDisplayContainer;
    @Nullable
    private AdsManager adsManager;
    @Nullable
    private AdPlaybackState adPlaybackState;
    @Nullable
    private Ad currentAd;
    private boolean released;
    private final List<VideoAdPlayerCallback> adCallbacks = new CopyOnWriteArrayList<>();
    /** The ad the player is playing: group and index, or {@link C#INDEX_UNSET}. */
    private int playingAdGroupIndex = C.INDEX_UNSET;
    private int playingAdIndex = C.INDEX_UNSET;

    private ImaAdsLoader(Builder builder, @Nullable Uri adTagUri, @Nullable String adsResponse) {
        this.context = builder.context;
        this.imaSdkSettings = builder.imaSdkSettings;
        this.manualScheduleAdDelayMs = builder.manualScheduleAdDelayMs;
        this.stallAdTimeoutMs = builder.stallAdTimeoutMs;
        this.adTagUri = adTagUri;
        this.adsResponse = adsResponse;
    }

    /** The ad that is loaded or playing, or null. */
    @Nullable
    public Ad getCurrentAd() {
        return currentAd;
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        // The types are only kept, unlike ExoPlayer, which turns them into the MIME types the SDK
        // may choose ad media from.
        this.supportedContentTypes = contentTypes.clone();
    }

    @Override
    public void start(EventListener eventListener, AdViewProvider adViewProvider) {
        if (released) {
            return;
        }
        this.eventListener = eventListener;
        // Starting goes on without a player here, unlike ExoPlayer, which returns at once when no
        // player has been set.
        if (player != null) {
            player.addListener(this);
        }
        if (adPlaybackState != null) {
            eventListener.onAdPlaybackState(adPlaybackState);
            return;
        }
        if (imaAdsLoader == null) {
            ImaSdkFactory factory = ImaSdkFactory.getInstance();
            adDisplayContainer = factory.createAdDisplayContainer();
            adDisplayContainer.setAdContainer(adViewProvider.getAdViewGroup());
            adDisplayContainer.setPlayer(this);
            imaAdsLoader = factory.createAdsLoader(context, imaSdkSettings, adDisplayContainer);
            imaAdsLoader.addAdsLoadedListener(this);
            imaAdsLoader.addAdErrorListener(this);
            AdsRequest request = factory.createAdsRequest();
            if (adTagUri != null) {
                request.setAdTagUrl(adTagUri.toString());
            } else {
                request.setAdsResponse(adsResponse);
            }
            imaAdsLoader.requestAds(request);
        }
    }

    @Override
    public void stop() {
        eventListener = null;
        if (player != null) {
            player.removeListener(this);
        }
    }

    @Override
    public void release() {
        released = true;
        stop();
        player = null;
        currentAd = null;
        if (adsManager != null) {
            adsManager.removeAdEventListener(this);
            adsManager.removeAdErrorListener(this);
            adsManager.destroy();
            adsManager = null;
        }
        if (imaAdsLoader != null) {
            imaAdsLoader.removeAdsLoadedListener(this);
            imaAdsLoader.removeAdErrorListener(this);
        }
        if (adDisplayContainer != null) {
            adDisplayContainer.destroy();
        }
    }

    @Override
    public void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        // The ad cannot be played: it counts as played so that content goes on.
        if (adPlaybackState != null && adGroupIndex >= 0 && adGroupIndex < adPlaybackState.adGroupCount) {
            // Here the ad is marked played, unlike ExoPlayer, which marks it failed with
            // withAdLoadError and tells the SDK's callbacks of the error.
            updateAdPlaybackState(adPlaybackState.withPlayedAd(adGroupIndex, adIndexInAdGroup));
        }
    }

    // The SDK's ad player.

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        adCallbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        adCallbacks.remove(callback);
    }

    /** The ad the SDK has loaded (the current ad) gets its media in its group. */
    @Override
    public void loadAd(String url) {
        if (adPlaybackState == null || currentAd == null) {
            return;
        }
        int group = adPlaybackState.adGroupCount - 1;
        long timeUs = timeUs((float) currentAd.getAdPodInfo().getTimeOffset());
        while (group > 0 && adPlaybackState.adGroupTimesUs[group] != timeUs) {
            group--;
        }
        updateAdPlaybackState(adPlaybackState.withAdCount(group, currentAd.getAdPodInfo().getTotalAds())
                .withAdUri(group, currentAd.getAdPodInfo().getAdPosition() - 1, Uri.parse(url)));
    }

    // Player events.

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updatePlayingAd();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        updatePlayingAd();
    }

    /** When the player has left the ad it played, the ad is marked played and the SDK hears it ended. */
    private void updatePlayingAd() {
        int group = player != null && player.isPlayingAd() ? player.getCurrentAdGroupIndex() : C.INDEX_UNSET;
        int index = group == C.INDEX_UNSET ? C.INDEX_UNSET : player.getCurrentAdIndexInAdGroup();
        if (playingAdGroupIndex != C.INDEX_UNSET && (group != playingAdGroupIndex || index != playingAdIndex)) {
            updateAdPlaybackState(adPlaybackState.withPlayedAd(playingAdGroupIndex, playingAdIndex));
            for (VideoAdPlayerCallback callback : adCallbacks) {
                callback.onEnded();
            }
        }
        playingAdGroupIndex = group;
        playingAdIndex = index;
    }

    // IMA listeners.

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        AdsManager manager = event.getAdsManager();
        if (released || manager == null) {
            return;
        }
        adsManager = manager;
        manager.addAdEventListener(this);
        manager.addAdErrorListener(this);
        List<Float> cuePoints = manager.getAdCuePoints();
        // An empty cue point list gives no ad groups, and the times keep the SDK's order, unlike
        // ExoPlayer, which treats no cue points as one pre-roll at 0 and sorts the times with the
        // post-roll last.
        long[] adGroupTimesUs = new long[cuePoints.size()];
        for (int i = 0; i < adGroupTimesUs.length; i++) {
            adGroupTimesUs[i] = timeUs(cuePoints.get(i));
        }
        updateAdPlaybackState(new AdPlaybackState(adGroupTimesUs));
        manager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        if (released) {
            return;
        }
        // Without ads the content plays on its own.
        currentAd = null;
        // The error is not passed on to the event listener here, unlike ExoPlayer, which also
        // reports it through onAdLoadError.
        if (adPlaybackState == null) {
            updateAdPlaybackState(AdPlaybackState.NONE);
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Only the current ad is tracked, unlike ExoPlayer, which also pauses and resumes content
        // on the SDK's requests and forwards clicks and taps to the event listener.
        switch (adEvent.getType()) {
            case LOADED:
            case STARTED:
                currentAd = adEvent.getAd();
                break;
            case ALL_ADS_COMPLETED:
                currentAd = null;
                break;
            default:
                break;
        }
    }

    /** The content position of a cue point in seconds; a cue point of -1 is the post-roll. */
    private static long timeUs(float cuePoint) {
        return cuePoint == -1f ? Long.MIN_VALUE : (long) ((double) cuePoint * C.MICROS_PER_SECOND);
    }

    private void updateAdPlaybackState(AdPlaybackState state) {
        adPlaybackState = state;
        if (eventListener != null) {
            eventListener.onAdPlaybackState(state);
        }
    }
}
