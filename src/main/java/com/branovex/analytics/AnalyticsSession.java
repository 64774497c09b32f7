/*
 * Fans each analytics call out to a fixed list of plug-ins, keeping the list order for every call.
 * The list is copied at construction and never changes afterwards. The player-view callbacks do
 * nothing here because each plug-in receives them itself. One session object can stand wherever a
 * single plug-in is expected.
 */
package com.branovex.analytics;

import android.os.Bundle;

import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytics session of one playback: hands every call on to each of its plug-ins, in order.
 * The plug-ins get the player-view events as components of the controller, so this composite
 * does not pass those on.
 */
public class AnalyticsSession implements AnalyticsPlugin {

    private final List<AnalyticsPlugin> plugins;

    public AnalyticsSession(List<AnalyticsPlugin> plugins) {
        // The copy keeps later changes to the caller's list from changing this session. A null
        // list throws NullPointerException here.
        this.plugins = new ArrayList<>(plugins);
    }

    @Override
    public void startSession(PlayerController controller, AnalyticsMeta meta) {
        // Plug-ins are called in list order. An exception from one stops the loop, so the plug-ins
        // after it are not called.
        for (AnalyticsPlugin plugin : plugins) {
            plugin.startSession(controller, meta);
        }
    }

    @Override
    public void start() {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.start();
        }
    }

    @Override
    public void stop() {
        // Plug-ins are stopped in the same order they were started, not in reverse.
        for (AnalyticsPlugin plugin : plugins) {
            plugin.stop();
        }
    }

    @Override
    public void onSeekStarted(long positionUs) {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.onSeekStarted(positionUs);
        }
    }

    @Override
    public void onSeekCompleted() {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.onSeekCompleted();
        }
    }

    @Override
    public void onAdBreakStarted(int type, int index, int position) {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.onAdBreakStarted(type, index, position);
        }
    }

    @Override
    public void onAdBreakFinished() {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.onAdBreakFinished();
        }
    }

    /**
     * Left empty so that a plug-in receiving these events directly is not notified twice.
     */
    @Override
    public void onPlayerDestroyed(PlayerController controller) {
    }

    @Override
    public void onRestoreState(PlayerController controller, Bundle state) {
    }

    @Override
    public void onPlaybackConfigured(PlayerController controller, MediaItemConfig config) {
    }

    @Override
    public Class id() {
        // Every session returns the same class, so ids cannot tell two sessions apart.
        return AnalyticsSession.class;
    }
}
