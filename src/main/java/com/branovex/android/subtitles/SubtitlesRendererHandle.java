package com.branovex.android.subtitles;

/**
 * A subtitle output whose caption style can be changed, e.g. a subtitle renderer of the player.
 */
public interface SubtitlesRendererHandle {

    /**
     * Applies the style to the subtitles shown from now on.
     *
     * @param style the subtitle style
     */
    void setStyle(SubtitleStyle style);
}
