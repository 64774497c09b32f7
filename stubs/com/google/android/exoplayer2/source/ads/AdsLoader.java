// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

import java.io.IOException;

/** Loads ads for an {@link AdsMediaSource} and tells it where they go. */
public interface AdsLoader {

    /** Receives the ad state from the loader. */
    interface EventListener {
        /**
         * Only the state callback is declared; ExoPlayer's listener also has default callbacks for
         * ad load errors and ad clicks and taps.
         */
        void onAdPlaybackState(AdPlaybackState adPlaybackState);
    }

    /** Gives the loader the views that ads are shown in. */
    interface AdViewProvider {
        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();
    }

    /** Sets the player that plays the ads, or null to detach it. */
    void setPlayer(@Nullable Player player);

    /** Sets the content types (C.TYPE_*) that ad media may have. */
    void setSupportedContentTypes(int... contentTypes);

    /** Starts loading ads; the state goes to the listener. */
    void start(EventListener eventListener, AdViewProvider adViewProvider);

    /** Stops sending the ad state. */
    void stop();

    void release();

    /** Told that the ad at the given position could not be prepared. */
    void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, IOException exception);
}
