/*
 * Maps a SubtitleStyle onto an ExoPlayer SubtitleView by building a CaptionStyleCompat from its
 * colours, edge and typeface and shifting the view vertically. A null style puts both back to
 * their defaults.
 */
package com.branovex.android.subtitles;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * A {@link SubtitlesRendererHandle} on an existing ExoPlayer SubtitleView, e.g. the one the
 * player's text renderer writes its cues to.
 */
public class SubtitleViewRenderer implements SubtitlesRendererHandle {

    private final SubtitleView subtitleView;

    public SubtitleViewRenderer(SubtitleView subtitleView) {
        this.subtitleView = subtitleView;
    }

    /**
     * A null style restores the default caption style.
     */
    @Override
    public void setStyle(SubtitleStyle style) {
        if (style == null) {
            subtitleView.setStyle(CaptionStyleCompat.DEFAULT);
            // The offset is reset as well, or a shift from an earlier style would stay on the
            // view.
            subtitleView.setTranslationY(0);
            return;
        }
        subtitleView.setStyle(new CaptionStyleCompat(style.foregroundColor, style.backgroundColor,
                style.windowColor, style.edgeType, style.edgeColor, style.typeface));
        // setTranslationY takes pixels, so verticalOffset is read as pixels, and positive values
        // move the captions down.
        subtitleView.setTranslationY(style.verticalOffset);
    }
}
