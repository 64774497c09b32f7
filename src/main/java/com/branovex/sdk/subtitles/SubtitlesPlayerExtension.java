/*
 * Hands out a new SubtitlesPreview on every build call, so each renderer the player builds is a
 * separate preview instance.
 */
package com.branovex.sdk.subtitles;

import com.branovex.android.subtitles.SubtitlesRenderer;
import com.branovex.android.subtitles.SubtitlesRendererBuilder;

/**
 * The subtitle manager this plugin installs in PlayerSDK: previews are drawn by the same view and
 * parser as playback.
 */
class SubtitlesPlayerExtension implements SubtitlesRendererBuilder {

    @Override
    public SubtitlesRenderer build() {
        return new SubtitlesPreview();
    }
}
