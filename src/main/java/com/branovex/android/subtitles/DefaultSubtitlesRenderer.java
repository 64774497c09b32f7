/*
 * Shows subtitle text in an ExoPlayer SubtitleView as a single cue, and maps a SubtitleStyle onto
 * the view's caption style.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.Collections;

class DefaultSubtitlesRenderer implements SubtitlesRenderer {

    private SubtitleView subtitleView;
    private String text;

    public DefaultSubtitlesRenderer() {
        setText("Captions will look like this");
    }

    @Override
    public View createView(Context context) {
        // The view is built lazily, and repeated calls return that same instance. Text set before
        // this call is rendered once the view exists.
        if (subtitleView == null) {
            subtitleView = new SubtitleView(context);
            subtitleView.setCues(Collections.singletonList(new Cue(text)));
        }
        return subtitleView;
    }

    @Override
    public void setStyle(SubtitleStyle style) {
        // The style can only be applied after createView, because subtitleView is only assigned
        // there.
        CaptionStyleCompat captionStyle = new CaptionStyleCompat(style.foregroundColor, style.backgroundColor, style.windowColor,
                style.edgeType, style.edgeColor, style.typeface);
        subtitleView.setStyle(captionStyle);
    }

    @Override
    public void setText(String text) {
        // The text is kept even when no view exists yet, so a later createView can show it.
        this.text = text;
        if (subtitleView != null) {
            subtitleView.setCues(Collections.singletonList(new Cue(this.text)));
        }
    }
}
