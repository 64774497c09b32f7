/*
 * Periodically refreshes a metric chart from its stat series. Each run reads chart.chartData.c()
 * once and passes each series model not already in that list, and whose r() is positive, to
 * chartData.a. It then calls chartData.b(i) for listed entries whose r() is 0, calls
 * chartData.i(), and redraws the chart.
 */
package com.branovex.sdk.debug.view;

import com.branovex.player.util.stats.AbstractStat;

import java.util.List;

class PlayerMetricChartUpdater implements Runnable {
    final PlayerMetricChart chart;

    PlayerMetricChartUpdater(PlayerMetricChart chart) {
        this.chart = chart;
    }

    @Override
    public void run() {
        List<c.d.a.a.g.b.e_2> toRemove = chart.chartData.c();

        // Find unregistered datasets and add them
        for (AbstractStat series : chart.series) {
            c.d.a.a.d.i_2 yValues = series.getChartModel();

            // Wait until there are some entries
            if (toRemove.contains(yValues) || yValues.r() <= 0) {
                continue;
            }

            chart.chartData.a(yValues);
        }

        // Remove unused ones
        for (int i = 0; i < chart.chartData.c().size(); i++) {
            c.d.a.a.g.b.e_2 dataSet = toRemove.get(i);
            if (dataSet.r() == 0) {
                chart.chartData.b(i);
            }
        }

        chart.chartData.i();
        chart.notifyDataSetChanged();
        chart.invalidate();
        // Reposting at the end of each run makes the next run start renderIntervalMs after this
        // one finishes.
        chart.handler.postDelayed(this, chart.renderIntervalMs);
    }
}
