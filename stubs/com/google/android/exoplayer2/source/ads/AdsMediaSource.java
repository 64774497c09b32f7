// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.CompositeMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Plays content with the ads an {@link AdsLoader} places in it. The timeline is published once
 * both the content timeline and the ad state are known (or at once, when async ad insertion is
 * allowed).
 */
public final class AdsMediaSource extends CompositeMediaSource<Void> {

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
        mainHandler.post(adsLoader::stop);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        contentTimeline = timeline;
        maybeUpdateSourceInfo();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return contentMediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        contentMediaSource.releasePeriod(mediaPeriod);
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
            refreshSourceInfo(contentTimeline);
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
