// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

/**
 * The player that plays a DAI stream, as the stream manager sees it.
 */
public interface VideoStreamPlayer {

    /** Receives what the stream carries for the SDK. */
    interface VideoStreamPlayerCallback {
        /** Timed text (ID3 TXXX) found in the stream. */
        void onUserTextReceived(String userText);
    }

    void addCallback(VideoStreamPlayerCallback callback);

    void removeCallback(VideoStreamPlayerCallback callback);

    /** The content position and duration. */
    VideoProgressUpdate getContentProgress();

    /** The volume in percent (0-100). */
    int getVolume();

    /** Loads the stream url, with its subtitles (may be empty). */
    void loadUrl(String url, List<HashMap<String, String>> subtitles);

    void onAdBreakStarted();

    void onAdBreakEnded();

    void onAdPeriodStarted();

    void onAdPeriodEnded();

    void pause();

    void resume();

    /** Seeks the stream to the given time in milliseconds. */
    void seek(long timeMs);
}
