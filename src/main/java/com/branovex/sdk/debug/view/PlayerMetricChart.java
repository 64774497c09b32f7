/*
 * Line chart of player metrics for debugging. setPlayerController tears down any earlier setup,
 * optionally adds a BitrateSeries for the left or right axis, creates one AbstractStat per set
 * flag bit, starts each one with this chart as StatHost, installs fresh chart data and posts the
 * render runnable. Stats report changes through onStatChanged, which invalidates the view, and
 * they read getMaximumDataAgeMs. Flags and axis dependency are read only inside
 * setPlayerController, so they must be set before it.
 */
package com.branovex.sdk.debug.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.player.util.stats.AbstractStat;
import com.branovex.player.util.stats.BandwidthStat;
import com.branovex.player.util.stats.BufferAheadStat;
import com.branovex.player.util.stats.BufferBehindStat;
import com.branovex.player.util.stats.ChunkDownloadStat;
import com.branovex.player.util.stats.PlayingQualityStat;
import com.branovex.player.util.stats.RateLimitStat;
import com.branovex.player.util.stats.SelectedQualityStat;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PlayerMetricChart extends LineChart implements DebugFeature, AbstractStat.StatHost {

    /**
     * On playback end, rebuilds one entry per video quality, labeled with its bitrate in Mbps.
     * Entries from the previous call go through axis.b before the list is cleared.
     */
    private class BitrateSeries extends PlaybackEventAdapter {
        private final c.d.a.a.c.j_2 axis;
        private List<c.d.a.a.c.h_2> entries;

        private final int lineColor = Color.parseColor("#ff6961");
        private PlayerController player;

        BitrateSeries(c.d.a.a.c.j_2 axis) {
            this.axis = axis;
            this.entries = new LinkedList<>();
        }

        /**
         * Leaves any previously attached controller first, so this series listens to one
         * controller at a time, and starts with no entries.
         */
        void attach(PlayerController controller) {
            if (player != null) {
                detach();
            }
            this.player = controller;
            entries.clear();
            controller.addListener(this);
        }

        @Override public void onTracksChanged() {
            // Entries from the previous track set go through axis.b before the list is rebuilt.
            for (c.d.a.a.c.h_2 entry : entries) {
                axis.b(entry);
            }
            entries.clear();
            List<VideoQuality> audioTracks = player.getVideoQualities();
            float maxLevel = 0;
            for (VideoQuality track : audioTracks) {
                // Bitrates are converted to Mbps; for example 2,500,000 becomes 2.5 and is labeled
                // "2.50Mbps", with Locale.US fixing the decimal point.
                float mbps = track.getBitrate() / 1000000f;
                maxLevel = Math.max(maxLevel, mbps);
                entries.add(new c.d.a.a.c.h_2(mbps, String.format(Locale.US, "%.2fMbps", mbps)));
            }
            // Every new entry gets the same text color, line color and width before being passed
            // to axis.a.
            for (c.d.a.a.c.h_2 entry : entries) {
                entry.a(Color.WHITE);
                entry.b(lineColor);
                entry.a(0.4f);
                axis.a(entry);
            }
        }

        void detach() {
            player.removeListener(this);
        }
    }

    /**
     * Filled in flag order by setPlayerController and stopped and emptied by clearSeries.
     */
    List<AbstractStat> series = new ArrayList<>();

    c.d.a.a.d.l chartData;
    /**
     * Default 30000, returned to stats through getMaximumDataAgeMs.
     */
    private long maxDataAgeMs = 30000;

    /**
     * The no-argument Handler uses the looper of the thread that builds the view.
     */
    Handler handler = new Handler();
    private BitrateSeries bitrateSeries;
    /**
     * Integer division gives 33, the delay used when setPlayerController posts the render
     * runnable.
     */
    long renderIntervalMs = 1000 / 30;
    private final Runnable renderRunnable = new PlayerMetricChartUpdater(this);
    private int flags = 0;
    private c.d.a.a.c.j_2.a_2 axisDependency = null;

    public PlayerMetricChart(Context context) {
        super(context);
        initChart();

    }

    public PlayerMetricChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public PlayerMetricChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }

    private void initChart() {
        setBackgroundColor(Color.parseColor("#88000000"));
        getAxisLeft().a(Color.GRAY);
        getAxisRight().a(Color.GRAY);
        getXAxis().a(Color.GRAY);
        getLegend().a(Color.WHITE);
        setDescription(null);
    }

    public void useLeftAxis() {
        setAxisDependency(c.d.a.a.c.j_2.a_2.LEFT);
    }

    public void clearSeries() {
        // Removes the pending render first, then detaches the bitrate series and stops every stat,
        // leaving an empty series list.
        handler.removeCallbacks(renderRunnable);
        if (bitrateSeries != null) {
            bitrateSeries.detach();
        }
        for (AbstractStat stat : series) {
            stat.stop();
        }
        series.clear();
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override public void onStatChanged(AbstractStat stat) {
        invalidate();
    }

    public boolean hasFlag(int flag) {
        // True only when every bit of flag is set; for example with flags 5, hasFlag(1) and
        // hasFlag(4) are true and hasFlag(2) is false.
        return (flags & flag) == flag;
    }

    public void setAxisDependency(c.d.a.a.c.j_2.a_2 axisDependency) {
        this.axisDependency = axisDependency;
    }

    @Override public long getMaximumDataAgeMs() {
        return maxDataAgeMs;
    }

    public void setMaximumDataAgeMs(long maxDataAgeMs) {
        this.maxDataAgeMs = maxDataAgeMs;
    }

    public void setPlayerController(PlayerController controller) {
        clearSeries();

        // Without an axis dependency no bitrate series is created.
        if (axisDependency != null) {
            bitrateSeries = new BitrateSeries(
                    axisDependency == c.d.a.a.c.j_2.a_2.LEFT
                            ? getAxisLeft()
                            : getAxisRight()
            );
            bitrateSeries.attach(controller);
        }

        // Bits 1, 2, 4 and 8 add series on the right axis; bits 16, 128, 32 and 64 add series on
        // the left axis, in this order.
        if (hasFlag(1)) {
            series.add(new BufferAheadStat(Color.BLUE, c.d.a.a.c.j_2.a_2.RIGHT));
        }
        if (hasFlag(2)) {
            series.add(new BufferBehindStat(Color.RED, c.d.a.a.c.j_2.a_2.RIGHT));
        }
        if (hasFlag(4)) {
            series.add(new ChunkDownloadStat(Color.GREEN, c.d.a.a.c.j_2.a_2.RIGHT, 1));
        }
        if (hasFlag(8)) {
            series.add(new ChunkDownloadStat(Color.MAGENTA, c.d.a.a.c.j_2.a_2.RIGHT, 2));
        }
        if (hasFlag(16)) {
            series.add(new BandwidthStat(Color.YELLOW, c.d.a.a.c.j_2.a_2.LEFT));
        }
        if (hasFlag(128)) {
            series.add(new RateLimitStat(Color.RED, c.d.a.a.c.j_2.a_2.LEFT));
        }
        if (hasFlag(32)) {
            series.add(new PlayingQualityStat(Color.CYAN, c.d.a.a.c.j_2.a_2.LEFT));
        }
        if (hasFlag(64)) {
            series.add(new SelectedQualityStat(Color.parseColor("#ffb347"), c.d.a.a.c.j_2.a_2.LEFT));
        }

        for (AbstractStat s : series) {
            s.start(this, controller);
        }

        // New data is installed on every controller change, so no values from an earlier
        // controller stay on the chart.
        this.chartData = new c.d.a.a.d.l();
        setData(chartData);
        handler.postDelayed(renderRunnable, renderIntervalMs);
    }

    public void setRenderUpdateInterval(int renderUpdateInterval) {
        // Takes effect only the next time setPlayerController posts the render runnable.
        this.renderIntervalMs = renderUpdateInterval;
    }
}
