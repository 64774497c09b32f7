/*
 * Bridges IMA stream ads to the player. attach() builds a live or VOD stream request from the
 * StreamConfig and the media item and sends it through an AdsLoader. onAdsManagerLoaded() then
 * receives the StreamManager and subscribes this object to its errors and events. Once a
 * StreamManager and a PlayerController are both set, the object reports the current ad to the
 * controller's analytics and, with snapback on, redirects seeks to the start of an unplayed ad
 * break. ID3 TXXX text frames go to the stream player callbacks, and ad errors go either to the
 * AdsListener or to a plain source built from fallbackUrl.
 */
package com.branovex.ima;

import android.view.ViewGroup;

import com.branovex.android.PlayerSDK;
import com.branovex.android.analytics.AdsHandler;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.MetadataListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.RendererFactory;
import com.branovex.utils.Logger;
import com.branovex.utils.TimeUtils;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

final class ImaStreamLoader implements AdsHandler, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, AdsLoader.AdsLoadedListener, MetadataListener {
    private final StreamConfig streamConfig;
    /**
     * Cleared by onAdEvent once an ad has been reported to analytics, and by release().
     */
    boolean adStartPending;
    /**
     * Stream player callbacks that receive user text from onMetadata; each one gets every TXXX
     * value, in list order.
     */
    List<VideoStreamPlayer.VideoStreamPlayerCallback> callbacks;
    private ImaSdkFactory sdkFactory;
    private StreamManager streamManager;
    private StreamDisplayContainer displayContainer;
    private AdsLoader adsLoader;
    private MediaItemConfig mediaItem;
    private RendererFactory sourceContext;
    AdsHandler.AdsListener adCallback;
    PlayerController playerController;
    /**
     * Original seek target in microseconds, to resume after a snapback ad break, or C.TIME_UNSET
     * when the target was not beyond the break end.
     */
    long pendingSeekUs = C.TIME_UNSET;
    /**
     * Set by getAdOffset after one snapback; while it is true, getAdOffset returns positions
     * unchanged.
     */
    boolean adSkipped;


    /**
     * The display container gets its video stream player and ad layout before the AdsLoader is
     * created from it. A null sdkSettings falls back to the SDK defaults, and this object
     * registers for both load errors and loaded stream managers.
     */
    ImaStreamLoader(StreamConfig streamConfig, ImaSdkSettings sdkSettings) {
        Logger.d("ImaStreamLoader", "Create");
        this.callbacks = new ArrayList<>();
        this.sdkFactory = ImaSdkFactory.getInstance();
        this.displayContainer = sdkFactory.createStreamDisplayContainer();
        displayContainer.setVideoStreamPlayer(createVideoStreamPlayer());
        this.displayContainer.setAdContainer(AdHelper.createLayout());

        if (sdkSettings == null) {
            Logger.w("ImaStreamLoader", "Using default IMA settings");
            sdkSettings = this.sdkFactory.createImaSdkSettings();
        }

        this.adsLoader = this.sdkFactory.createAdsLoader(PlayerSDK.getContext(), sdkSettings, this.displayContainer);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);

        this.streamConfig = streamConfig;
    }

    /**
     * Live streams are requested by asset key and VOD streams by content source id and video id,
     * both with the API key. contentType 0 selects DASH and 1 selects HLS; any other value throws
     * IllegalArgumentException, which reaches attach()'s caller before any request is sent.
     */
    private StreamRequest createStreamRequest(MediaItemConfig mediaItem, StreamConfig streamConfig) {
        StreamRequest streamRequest;
        if (streamConfig.live) {
            streamRequest = sdkFactory.createLiveStreamRequest(streamConfig.assetKey, streamConfig.apiKey);
        } else {
            streamRequest = this.sdkFactory.createVodStreamRequest(streamConfig.contentSourceId, streamConfig.videoId, streamConfig.apiKey);
        }

        switch (mediaItem.contentType) {
            case 0:
                streamRequest.setFormat(StreamRequest.StreamFormat.DASH);
                break;
            case 1:
                streamRequest.setFormat(StreamRequest.StreamFormat.HLS);
                break;
            default:
                throw new IllegalArgumentException("Unknown content type : " + mediaItem.contentType);
        }
        return streamRequest;
    }

    /**
     * Returns null until both attach() and setPlayerController() have run. Otherwise it builds a
     * media source, with the attached renderer factory, for a config derived from the attached
     * item with fallbackUrl as its content URL.
     */
    MediaSource createFallbackSource(String fallbackUrl) {
        if (this.mediaItem != null && this.playerController != null && sourceContext != null) {
            MediaItemConfig.SafeCast builder = new MediaItemConfig.SafeCast(this.mediaItem);
            builder.contentUrl(fallbackUrl);
            MediaItemConfig adMediaItem = builder.build();
            return playerController.buildMediaSource(adMediaItem, sourceContext);
        }
        return null;
    }

    /**
     * For example, 2,500,000 microseconds gives 2.5 seconds.
     */
    private static double microsToSeconds(long time) {
        return time / 1000000.0;
    }

    private VideoStreamPlayer createVideoStreamPlayer() {
        return new StreamPlayerAdapter(this);
    }

    // With ad snapback, a seek past an unplayed ad break first plays that break
    // and remembers the original target.
    @Override
    public long getAdOffset(long playTimeUs) {
        // Without snapback, before the stream manager or controller exist, or after one snapback,
        // the position passes through. Example: an unplayed break from 30 s to 60 s and a seek to
        // 90 s store pendingSeekUs = 90,000,000 and return 30,000,000.
        if (!streamConfig.adSnapback || adSkipped || streamManager == null || playerController == null) {
            return playTimeUs;
        }
        final double streamTimeSeconds = microsToSeconds(playTimeUs);
        final CuePoint previousCuePoint = streamManager.getPreviousCuePointForStreamTime(streamTimeSeconds);
        if (previousCuePoint == null || previousCuePoint.isPlayed()) {
            return playTimeUs;
        }

        Logger.d("ImaStreamLoader", "Skipped ad from " + previousCuePoint.getStartTime() + " to " + previousCuePoint.getEndTime() + ", seek position " + playTimeUs);
        // Only a target beyond the break end is kept for later; a target at or before the end
        // stores TIME_UNSET.
        this.pendingSeekUs = playTimeUs > TimeUtils.secondsToMicros(previousCuePoint.getEndTime()) ? playTimeUs : C.TIME_UNSET;
        this.adSkipped = true;
        playTimeUs = TimeUtils.secondsToMicros(previousCuePoint.getStartTime());
        Logger.d("ImaStreamLoader", "Playback skipped ads at time us " + playTimeUs);
        return playTimeUs;
    }

    /**
     * Returns null before onAdsManagerLoaded or without a controller. Otherwise it passes the IMA
     * current ad, 0, and the controller's period position in milliseconds to AdHelper.
     */
    public TrackInfo getCurrentAdInfo() {
        if (streamManager != null && playerController != null) {
            Ad currentAd = streamManager.getCurrentAd();
            return AdHelper.createAdInfo(currentAd, 0, TimeUtils.usToMs(playerController.getPeriodPositionUs()));
        } else {
            return null;
        }
    }

    @Override
    public void attach(MediaItemConfig mediaItemConfig, RendererFactory sourceContext, AdsHandler.AdsListener callback) {
        // The item, renderer factory and listener are stored before the request because
        // createFallbackSource and onAdError rely on them if the stream request fails.
        this.mediaItem = mediaItemConfig;
        this.sourceContext = sourceContext;
        this.adCallback = callback;
        adsLoader.requestStream(createStreamRequest(mediaItemConfig, streamConfig));
    }

    @Override
    public void onMetadata(List<Metadata.Entry> metadataList) {
        // Only ID3 TXXX text information frames are forwarded; every other entry is ignored, and
        // an empty list does nothing.
        for (Metadata.Entry rawMetadataEntry : metadataList) {
            if (rawMetadataEntry instanceof TextInformationFrame) {
                TextInformationFrame frame = (TextInformationFrame) rawMetadataEntry;
                if ("TXXX".equals(frame.id)) {
                    Logger.d("ImaStreamLoader", "Metadata: " + frame.value);
                    for (VideoStreamPlayer.VideoStreamPlayerCallback callback : this.callbacks) {
                        callback.onUserTextReceived(frame.value);
                    }
                }
            }
        }
    }

    @Override
    public ViewGroup getAdContainer() {
        // Null after release(), which destroys and clears the display container.
        return this.displayContainer != null ? this.displayContainer.getAdContainer() : null;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // With no fallbackUrl, the IMA error goes to the listener as is. With one, a fallback
        // source replaces the ad stream, and only a failure to build that source is reported as an
        // error. Without a listener nothing happens either way.
        if (this.streamConfig.fallbackUrl == null) {
            if (this.adCallback != null) {
                this.adCallback.onAdError(adErrorEvent.getError());
            }
        } else if (this.adCallback != null) {
            MediaSource adSource = createFallbackSource(this.streamConfig.fallbackUrl);
            if (adSource != null) {
                adCallback.onAdMediaSource(adSource);
            } else {
                this.adCallback.onAdError(new Exception("Error using fallback url: " + this.streamConfig.fallbackUrl));
            }
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Reports only while a start is pending and a controller is set. If no current ad is
        // available yet, the flag stays set so a later event can retry; the event type is not
        // checked.
        if (this.adStartPending && this.playerController != null) {
            TrackInfo currentAd = getCurrentAdInfo();
            if (currentAd != null) {
                Logger.d("ImaStreamLoader", "Ad started: id = " + currentAd.id + ", type = " + currentAd.groupIndex + ", duration us = " + currentAd.startTimeUs);
                this.playerController.getAnalyticsCallbacks().onAdStarted(currentAd);
                this.adStartPending = false;
            }
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Subscribing before init() routes the stream manager's errors through onAdError and its
        // events through onAdEvent, the same handlers the AdsLoader uses.
        streamManager = adsManagerLoadedEvent.getStreamManager();
        streamManager.addAdErrorListener(this);
        streamManager.addAdEventListener(this);
        streamManager.init();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void release() {
        // Nulling the stream manager makes getAdOffset pass positions through and getCurrentAdInfo
        // return null afterwards.
        Logger.d("ImaStreamLoader", "Release");
        if (this.streamManager != null) {
            this.streamManager.destroy();
            this.streamManager = null;
        }

        if (this.displayContainer != null) {
            this.displayContainer.destroy();
            this.displayContainer = null;
        }
        this.adStartPending = false;
    }

    /**
     * Setting the same controller again does nothing, so listeners are never added twice. If an ad
     * is running, the old controller's analytics get onAdEnded() before its listener is removed. The
     * new controller is told about that ad through onAdStarted.
     */
    @Override
    public void setPlayerController(PlayerController playerController) {
        if (this.playerController == playerController) {
            return;
        }
        if (this.playerController != null) {
            // getCurrentAdInfo still reads the old controller here, because the field is replaced
            // only afterwards.
            if (this.getCurrentAdInfo() != null) {
                this.playerController.getAnalyticsCallbacks().onAdEnded();
            }
            this.playerController.removeListener(this);
        }

        this.playerController = playerController;

        if (this.playerController != null) {
            this.playerController.addListener(this);
            TrackInfo currentAd = this.getCurrentAdInfo();
            if (currentAd != null) {
                this.playerController.getAnalyticsCallbacks().onAdStarted(currentAd);
            }
        }
    }
}
