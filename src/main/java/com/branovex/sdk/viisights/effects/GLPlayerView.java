/*
 * Adds one full-size tinted view on top of the player's children and toggles only its visibility,
 * so the video itself is never altered. setEffectVisible may be called any number of times and
 * simply sets the state.
 */
package com.branovex.sdk.viisights.effects;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branovex.android.player.PlayerView;

/**
 * A player view with an effect layer above the video, shown while the viisights data marks the
 * current scene (e.g. when a weapon is seen). The layer is hidden until {@link #setEffectVisible}
 * turns it on.
 */
public class GLPlayerView extends PlayerView {

    /**
     * Translucent red tint laid over the video.
     */
    private static final int EFFECT_COLOR = Color.argb(64, 255, 0, 0);

    private final View effectView;

    public GLPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        effectView = new View(context);
        effectView.setBackgroundColor(EFFECT_COLOR);
        // GONE rather than INVISIBLE, so the hidden layer takes no layout space and draws nothing.
        effectView.setVisibility(View.GONE);
        // Added after the video container, so it is drawn above the video.
        addView(effectView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setEffectVisible(boolean visible) {
        // Calls View.setVisibility, so it must run on the UI thread.
        effectView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
