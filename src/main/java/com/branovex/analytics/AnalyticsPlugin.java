/*
 * Defines the calls that an analytics component gets during a playback, on top of the player-view
 * events it inherits. The order is a session opened with startSession, then seek and ad-break
 * notices, then stop.
 */
package com.branovex.analytics;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;

/**
 * A player component that reports a playback to an analytics service. The controller collects
 * the components implementing it into one {@link AnalyticsSession}.
 */
public interface AnalyticsPlugin extends PlayerViewFactory.PlayerViewListener {

    /** Opens the analytics session for the playback the controller plays. */
    void startSession(PlayerController controller, AnalyticsMeta meta);

    /** Resumes reporting once playback settled after a restart seek. */
    void start();

    /** Ends the session. */
    void stop();

    /** A restart seek to the given position in microseconds began. */
    void onSeekStarted(long positionUs);

    /**
     * Pairs with onSeekStarted and marks the end of that seek.
     */
    void onSeekCompleted();

    /**
     * @param type     the ad source type (0 content)
     * @param index    the ad object type (0 content)
     * @param position 0 pre-roll, 1 mid-roll, 2 post-roll
     */
    void onAdBreakStarted(int type, int index, int position);

    /**
     * Pairs with the last onAdBreakStarted call.
     */
    void onAdBreakFinished();
}
