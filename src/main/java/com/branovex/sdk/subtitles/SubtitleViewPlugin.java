/*
 * Builds the bitmap subtitle view from the player's context, and attachView stores the player,
 * adds the view to the player's root view, then listens for layout changes of the video view. Each
 * layout pass of the video view passes its current width and height to the subtitle view, so
 * subtitle sizing follows the video area rather than the whole player. id returns a key only while
 * subtitles are enabled and null otherwise; the view id comes from SubtitlesPlugin.subtitlesViewId
 * while getViewId reports 0.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Rect;
import android.view.View;

import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.ui.ViewComponentHolder;

/**
 * Creates the BitmapSubtitleView, adds it to the player's root view and keeps it told the video view's
 * size.
 */
class SubtitleViewPlugin extends ViewComponentHolder<BitmapSubtitleView> {

    private final SubtitlesPlugin config;
    private PlayerViewHolder playerViewHolder;

    SubtitleViewPlugin(SubtitlesPlugin config) {
        this.config = config;
    }

    @Override
    public int getViewId() {
        return 0;
    }

    @Override
    protected void attachView(PlayerView playerView, BitmapSubtitleView view) {
        // Add this first to the player view holder
        playerViewHolder = playerView;
        playerView.getRootView().addView(view);

        playerView.getVideoView().addOnLayoutChangeListener(new LayoutChangeListener());
    }

    @Override
    protected BitmapSubtitleView createView(PlayerView playerView) {
        return new BitmapSubtitleView(playerView.getContext());
    }

    @Override
    protected int provideViewId() {
        return SubtitlesPlugin.subtitlesViewId;
    }

    @Override
    public Class id() {
        // Register this marker if the caption view is enable
        if (config.isSubtitlesEnabled()) {
            return ViewComponentHolder.class;
        } else {
            return null;
        }
    }

    /**
     * Width is right minus left and height bottom minus top, so a video laid out from 0 to 1920 by
     * 0 to 1080 reports 1920×1080; layouts before a subtitle view exists are ignored.
     */
    private final class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (getView() != null) {
                Rect videoRect = new Rect(left, top, right, bottom);
                getView().setVideoDimensions(videoRect.width(), videoRect.height());
            }
        }
    }
}
