// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.CompositeMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.ForwardingTimeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays content with the ads an {@link AdsLoader} places in it. The timeline is published once
 * both the content timeline and the ad state are known (or at once, when async ad insertion is
 * allowed); its period carries the ad state. An ad's period comes from a source of the ad's
 * media file, whose timeline gives the ad's duration.
 */
public final class AdsMediaSource extends CompositeMediaSource<Uri> {

    /** Ad state without ads, sent when there are none to load. */
    public static final AdPlaybackState DUMMY_STATE = new AdPlaybackState();

    private final MediaSource contentMediaSource;
    private final DataSource.Factory dataSourceFactory;
    private final AdsLoader adsLoader;
    private final AdsLoader.AdViewProvider adViewProvider;
    private final Handler mainHandler;
    private Handler sourceHandler;

    private boolean mayInsertAsyncAds;
    @Nullable
    private Timeline contentTimeline;
    @Nullable
    private AdPlaybackState adPlaybackState;
    @Nullable
    private ComponentListener componentListener;
    /** The sources of the ads' media files and the durations they found. */
    private final Map<Uri, MediaSource> adSources = new HashMap<>();
    private final Map<Uri, Long> adDurationsUs = new HashMap<>();
    private final Map<MediaPeriod, MediaSource> adPeriods = new HashMap<>();

    public AdsMediaSource(MediaSource contentMediaSource, DataSource.Factory dataSourceFactory,
            AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.dataSourceFactory = dataSourceFactory;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Lets the timeline be published before the ad state is known; ads then come later. */
    public void setMayInsertAsyncAds(boolean mayInsertAsyncAds) {
        this.mayInsertAsyncAds = mayInsertAsyncAds;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        Looper looper = Looper.myLooper();
        sourceHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        final ComponentListener listener = new ComponentListener();
        componentListener = listener;
        prepareChildSource(null, contentMediaSource);
        mainHandler.post(() -> adsLoader.start(listener, adViewProvider));
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        if (componentListener != null) {
            componentListener.released = true;
            componentListener = null;
        }
        contentTimeline = null;
        adPlaybackState = null;
        adSources.clear();
        adDurationsUs.clear();
        adPeriods.clear();
        mainHandler.post(adsLoader::stop);
    }

    @Override
    protected void onChildSourceInfoRefreshed(@Nullable Uri adUri, MediaSource mediaSource, Timeline timeline) {
        if (adUri == null) {
            contentTimeline = timeline;
        } else {
            // An ad timeline whose duration is unknown is ignored and nothing is republished;
            // ExoPlayer requires the ad timeline to have exactly one period and republishes even
            // when the duration is unset, leaving it unknown.
            long durationUs = timeline.getPeriod(0, new Timeline.Period()).durationUs;
            if (durationUs == C.TIME_UNSET) {
                return;
            }
            adDurationsUs.put(adUri, durationUs);
        }
        maybeUpdateSourceInfo();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        if (!id.isAd()) {
            return contentMediaSource.createPeriod(id, allocator, startPositionUs);
        }
        Uri uri = adPlaybackState.getAdUri(id.adGroupIndex, id.adIndexInAdGroup);
        // Ad sources are keyed by media uri, so ads sharing a file share one source and one
        // duration; ExoPlayer keeps a separate source for each ad position.
        MediaSource adSource = adSources.get(uri);
        if (adSource == null) {
            adSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            adSources.put(uri, adSource);
            prepareChildSource(uri, adSource);
        }
        MediaPeriod period = adSource.createPeriod(id, allocator, startPositionUs);
        adPeriods.put(period, adSource);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        MediaSource adSource = adPeriods.remove(mediaPeriod);
        (adSource != null ? adSource : contentMediaSource).releasePeriod(mediaPeriod);
    }

    @Override
    public long getLiveEdge(boolean updateIfNecessary) {
        return contentMediaSource.getLiveEdge(updateIfNecessary);
    }

    private void onAdPlaybackState(AdPlaybackState state) {
        adPlaybackState = state;
        maybeUpdateSourceInfo();
    }

    private void maybeUpdateSourceInfo() {
        if (contentTimeline != null && (adPlaybackState != null || mayInsertAsyncAds)) {
            AdPlaybackState ads = adPlaybackState != null ? adPlaybackState : AdPlaybackState.NONE;
            for (Map.Entry<Uri, Long> duration : adDurationsUs.entrySet()) {
                ads = ads.withAdDurationUs(duration.getKey(), duration.getValue());
            }
            refreshSourceInfo(new AdTimeline(contentTimeline, ads));
        }
    }

    /** The content timeline with the ad state in its periods. */
    private static final class AdTimeline extends ForwardingTimeline {
        private final AdPlaybackState ads;

        AdTimeline(Timeline content, AdPlaybackState ads) {
            super(content);
            this.ads = ads;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            timeline.getPeriod(periodIndex, period, setIds);
            // Every period of the content gets the same ad state; ExoPlayer's single-period ad
            // timeline instead requires the content to have exactly one period and one window.
            period.adPlaybackState = ads;
            return period;
        }
    }

    /** Takes the loader's events onto the source's thread while this source is prepared. */
    private final class ComponentListener implements AdsLoader.EventListener {
        volatile boolean released;

        @Override
        public void onAdPlaybackState(final AdPlaybackState state) {
            if (released) {
                return;
            }
            sourceHandler.post(() -> {
                if (!released) {
                    AdsMediaSource.this.onAdPlaybackState(state);
                }
            });
        }
    }
}
