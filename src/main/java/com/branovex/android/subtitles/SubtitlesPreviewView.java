package com.branovex.android.subtitles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.branovex.android.PlayerSDK;

/**
 * Can be used to create a subtitles preview view for users to see how Captions look like
 * in the player.
 */
public class SubtitlesPreviewView extends FrameLayout {

    private final SubtitlesRenderer renderer;

    public SubtitlesPreviewView(Context context) {
        this(context, null);
    }

    public SubtitlesPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitlesPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Without a subtitleManager, renderer stays null and the setters below do nothing, leaving
        // an empty frame.
        SubtitlesRendererBuilder subtitleManager = PlayerSDK.subtitleManager;
        if (subtitleManager != null) {
            renderer = subtitleManager.build();
            View view = renderer.createView(context);
            addView(view, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            // Sample text shown until setText is called with other text.
            renderer.setText("Captions will look like this");
        } else {
            renderer = null;
        }
    }

    /**
     * Applies the subtitles style to the given view.
     *
     * @param style the subtitles style
     */
    public void setSubtitlesStyle(SubtitleStyle style) {
        if (renderer != null) {
            renderer.setStyle(style);
        }
    }

    public void setText(String text) {
        if (renderer != null) {
            renderer.setText(text);
        }
    }
}
