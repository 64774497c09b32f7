/*
 * Each call to build makes a new DefaultSubtitlesRenderer, so no renderer is shared between calls.
 */
package com.branovex.android.subtitles;

/**
 * Builds the default subtitles renderer, which shows the text on an ExoPlayer SubtitleView.
 */
public class DefaultSubtitleManager implements SubtitlesRendererBuilder {

    @Override
    public SubtitlesRenderer build() {
        return new DefaultSubtitlesRenderer();
    }
}
