/*
 * Periodic redraw task for a state chart: renders the states, notifies and invalidates the chart,
 * then reposts itself after chart.renderIntervalMs.
 */
package com.branovex.sdk.debug.view;

class PlayerStateChartUpdater implements Runnable {
    final PlayerStateChart chart;

    PlayerStateChartUpdater(PlayerStateChart chart) {
        this.chart = chart;
    }

    @Override
    public void run() {
        chart.renderStates();
        chart.notifyDataSetChanged();
        chart.invalidate();
        chart.handler.postDelayed(this, chart.renderIntervalMs);
    }
}
