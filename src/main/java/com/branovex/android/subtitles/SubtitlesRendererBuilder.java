/*
 * Supplies the SubtitlesRenderer that the subtitles preview draws with.
 */
package com.branovex.android.subtitles;

/**
 * Creates the {@link SubtitlesRenderer} used to preview subtitles (PlayerSDK.subtitleManager).
 */
public interface SubtitlesRendererBuilder {

    SubtitlesRenderer build();
}
