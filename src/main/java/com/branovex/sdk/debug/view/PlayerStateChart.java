/*
 * Horizontal stacked bar of the player's states over the last 30 seconds. onPlaybackStateChanged
 * appends a timestamped entry and prunes entries that ended before the window, then invalidates.
 * renderStates turns the history into one colored segment per state, measured in negative seconds
 * up to now. setPlayerController must run before any events arrive, because it creates the history
 * and only then registers this chart as a listener; it also moves the registration and the render
 * runnable from any earlier controller.
 */
package com.branovex.sdk.debug.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;

import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerController.PlaybackState;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PlayerStateChart extends com.github.mikephil.charting.charts.f_2 implements PlayerEventListener, DebugFeature {

    /**
     * Bound to the looper of the thread that builds the view; setPlayerController posts the render
     * runnable on it.
     */
    final Handler handler = new Handler();


    private static class StateEntry {
        final PlaybackState state;
        final long timestamp;

        StateEntry(PlaybackState state, long timestamp) {
            this.state = state;
            this.timestamp = timestamp;
        }
    }

    /**
     * These colors must match the legend built in initChart and the mapping in renderStates.
     */
    private static final int idleColor = Color.parseColor("#bae1ff");
    private static final int preparingColor = Color.parseColor("#ffb3ba");
    private static final int bufferingColor = Color.parseColor("#ffdfba");
    private static final int pausingColor = Color.parseColor("#ffffba");
    private static final int playingColor = Color.parseColor("#baffc9");
    private static final int finishedColor = Color.parseColor("#dbe0c9");
    /**
     * 1000 / 30 is 33 in integer division; setPlayerController schedules nothing when it is -1.
     */
    long renderIntervalMs = 1000 / 30;
    /**
     * Null until setPlayerController, and renderStates returns early while it is null.
     */
    private List<StateEntry> stateHistory;
    private c.d.a.a.d.a_2 chartData;
    private c.d.a.a.d.c_2 durationSet;

    private final Runnable renderRunnable = new PlayerStateChartUpdater(this);

    private PlayerController playerController;

    public PlayerStateChart(Context context) {
        super(context);
        initChart();
    }

    public PlayerStateChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public PlayerStateChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }

    private void initChart() {
        setBackgroundColor(Color.parseColor("#88000000"));
        List<c.d.a.a.c.g_2> legendItems = new ArrayList<>();
        // Legend entries are built by hand with the same colors renderStates uses, so they show
        // even before any state has been recorded.
        legendItems.add(new c.d.a.a.c.g_2("Idle", c.d.a.a.c.f_2.b_2.DEFAULT, Float.NaN, Float.NaN, null, idleColor));
        legendItems.add(new c.d.a.a.c.g_2("Preparing", c.d.a.a.c.f_2.b_2.DEFAULT, Float.NaN, Float.NaN, null, preparingColor));
        legendItems.add(new c.d.a.a.c.g_2("Buffering", c.d.a.a.c.f_2.b_2.DEFAULT, Float.NaN, Float.NaN, null, bufferingColor));
        legendItems.add(new c.d.a.a.c.g_2("Playing", c.d.a.a.c.f_2.b_2.DEFAULT, Float.NaN, Float.NaN, null, playingColor));
        legendItems.add(new c.d.a.a.c.g_2("Pausing", c.d.a.a.c.f_2.b_2.DEFAULT, Float.NaN, Float.NaN, null, pausingColor));
        legendItems.add(new c.d.a.a.c.g_2("Finished", c.d.a.a.c.f_2.b_2.DEFAULT, Float.NaN, Float.NaN, null, finishedColor));

        getLegend().a(legendItems);
        getLegend().a(Color.WHITE);
        setDrawGridBackground(false);
        setDrawValueAboveBar(true);
        setDescription(null);
        setDrawBorders(false);
        getAxisRight().b(false);
        getAxisRight().c(false);
        getAxisRight().a(false);

        getAxisLeft().a(Color.WHITE);
        getAxisLeft().b(true);
        getAxisLeft().c(true);
        getAxisLeft().a(false);

        getXAxis().b(false);
        getXAxis().c(false);
        getXAxis().a(false);

        setTouchEnabled(false);

        // Starts with no values; renderStates later puts new values into this same set.
        this.durationSet = new c.d.a.a.d.c_2(0, new float[]{});
        c.d.a.a.d.b_2 dataSet = new c.d.a.a.d.b_2(Collections.singletonList(durationSet), null);
        dataSet.a(false);
        this.chartData = new c.d.a.a.d.a_2(dataSet);
        setData(chartData);

        // Reused on each render call and cleared at its start.
        this.durations = new ArrayList<>();
        this.colors = new ArrayList<>();
    }

    private ArrayList<Float> durations;
    private ArrayList<Integer> colors;

    final void renderStates() {
        List<StateEntry> list = stateHistory;
        if (list == null) {
            return;
        }

        long now = System.currentTimeMillis();

        durations.clear();
        colors.clear();

        long sum = 0;
        // Walks from newest to oldest. sum holds the seconds already assigned, so each entry's
        // share is its age, capped at 30000, minus sum: the time until the next newer state.
        for (int i = list.size() - 1; i >= 0; i--) {
            StateEntry state = list.get(i);

            // A state outside the six cases keeps -1, which as an ARGB int is opaque white.
            int color = -1;
            if (state.state == PlaybackState.Idle) {
                color = idleColor;
            } else if (state.state == PlaybackState.Preparing) {
                color = preparingColor;
            } else if (state.state == PlaybackState.Buffering) {
                color = bufferingColor;
            } else if (state.state == PlaybackState.Pausing) {
                color = pausingColor;
            } else if (state.state == PlaybackState.Playing) {
                color = playingColor;
            } else if (state.state == PlaybackState.Finished) {
                color = finishedColor;
            }

            colors.add(color);

            long diff = now - state.timestamp;
            long renderTimeMs = Math.min(30000, diff);
            long timeDiff = renderTimeMs - sum;
            sum += timeDiff;
            // Values are negative so bars run left from zero, which is now. For example with now
            // 100000, Playing at 80000 and Buffering at 95000, this adds -5 then -15.
            durations.add(-timeDiff / 1000f);
            // An entry older than the window is clipped to its remaining share and ends the loop.
            if (diff > 30000) {
                break;
            }
        }
        // Leftover time before the oldest entry is filled with color 0, fully transparent; in the
        // example 10 seconds are added as -10.
        if (sum < 30000) {
            long missingTime = 30000 - sum;
            durations.add(-missingTime / 1000f);
            colors.add(0);
        }

        // Both lists are put into oldest-first order, giving values -10, -15, -5 with colors
        // transparent, Playing, Buffering in the example.
        Collections.reverse(colors);

        float[] value = new float[durations.size()];
        int n = 0;
        for (int i = durations.size() - 1; i >= 0; i--) {
            value[n++] = durations.get(i);
        }
        durationSet.a(value);

        c.d.a.a.d.f_2<c.d.a.a.d.c_2> dataSet = new c.d.a.a.d.b_2(Collections.singletonList(durationSet), null);
        dataSet.a(colors);
        dataSet.a(false);

        chartData.b(0);
        chartData.a(dataSet);
    }

    /**
     * Only onPlaybackStateChanged records anything; this and the other listener callbacks leave
     * the chart unchanged.
     */
    @Override public void onPlaybackSpeedChanged(float speed) {

    }

    @Override public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

    }

    @Override public void onDurationChanged(long durationUs) {

    }

    @Override public void onSeekRangeChanged(long rangeStartMs, long rangeEndMs) {

    }

    @Override public void onPlaybackStateChanged(PlaybackState state) {
        long now = System.currentTimeMillis();
        stateHistory.add(new StateEntry(state, now));

        // Remove elements that are outside of the window
        long thirtySecondsAgo = now - 30000;
        // Only entries followed by another entry older than the window are removed; the newest old
        // entry is kept because its state still holds when the window starts.
        List<StateEntry> helperItems = null;
        int n = 0;
        // For example with the window starting at 70000 and entries at 50000, 60000, 75000 and
        // 100000, only 50000 is removed: 60000 stays because the next entry is inside the window.
        while (n < stateHistory.size()) {
            StateEntry item = stateHistory.get(n);
            if (item.timestamp >= thirtySecondsAgo) {
                break;
            } else {
                n++;
                if (n < stateHistory.size()) {
                    StateEntry nextItem = stateHistory.get(n);
                    if (nextItem.timestamp >= thirtySecondsAgo) {
                        break;
                    }
                    if (helperItems == null) {
                        helperItems = new LinkedList<>();
                    }
                    helperItems.add(item);
                }
            }
        }
        if (helperItems != null) {
            stateHistory.removeAll(helperItems);
        }

        invalidate();
    }

    @Override public void onSeekTo(long positionUs) {

    }

    @Override public void onDisplayChanged(DisplayInfo displayInfo, boolean displayPermitted) {

    }

    @Override public void onTracksChanged() {

    }

    @Override public void onError(BranovexPlayerException exception) {

    }

    @Override public void onPositionChanged(long positionMs) {

    }

    @Override public void onFatalError(BranovexPlayerException error) {

    }

    @Override public void onFullyBuffered() {

    }

    public void setPlayerController(PlayerController playerController) {

        // Stops the old controller's callbacks and pending render before switching, so only one
        // controller feeds the chart.
        if (this.playerController != null) {
            this.playerController.removeListener(this);
            handler.removeCallbacks(renderRunnable);
        }
        this.playerController = playerController;
        // A new history drops the states recorded for an earlier controller; it is created before
        // addListener so callbacks always find a list.
        stateHistory = new ArrayList<>();
        this.playerController.addListener(this);
        if (renderIntervalMs != -1) {
            handler.postDelayed(renderRunnable, renderIntervalMs);
        }
        invalidate();
    }
}
