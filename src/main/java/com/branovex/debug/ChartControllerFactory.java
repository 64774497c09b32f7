/*
 * Builds one chart controller per player that binds the debug charts inside the inflated overlay
 * to that player and keeps the overlay's padding in step with its parent's size. When the player
 * is ready, the controller looks up the overlay by the shared view id and binds a state chart and
 * two metric charts to the player. It also hangs an attach listener on the layout, which on attach
 * installs a layout-change listener on the parent whose bounds drive the padding.
 */
package com.branovex.debug;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.android.util.ViewScanner;
import com.branovex.sdk.debug.view.PlayerMetricChart;
import com.branovex.sdk.debug.view.PlayerStateChart;

import java.util.Collection;

/**
 * Every controller it creates receives the same chart position given at construction.
 */
class ChartControllerFactory implements PlayerViewFactory {

    private DebugPlugin.ChartPosition chartPosition;

    ChartControllerFactory(DebugPlugin.ChartPosition chartPosition) {
        this.chartPosition = chartPosition;
    }

    @Override
    public PlayerViewListener createViewComponent(PlayerController player) {
        return new ChartController(chartPosition);
    }

    /**
     * chartLayout and layoutListener are package-visible because ChartLayoutListener reads and
     * replaces them from outside this class.
     */
    final static class ChartController implements PlayerViewFactory.PlayerViewPluginListener {
        RelativeLayout chartLayout;
        PaddingLayoutListener layoutListener;
        private PlayerStateChart statePlot;
        private PlayerMetricChart metricPlot;
        private PlayerMetricChart metricPlotAbr;
        private View.OnAttachStateChangeListener attachListener;
        private DebugPlugin.ChartPosition chartPosition;

        public ChartController(DebugPlugin.ChartPosition chartPosition) {
            this.chartPosition = chartPosition;
        }

        /**
         * Rebinds the charts to a new overlay, first detaching the attach listener and dropping
         * the chart references of the previous layout; a null layout leaves the controller
         * unbound.
         */
        private void bindToLayout(RelativeLayout layout, PlayerController playerController) {
            // Skipping an unchanged layout keeps a second attach listener from being added to the
            // same view.
            if (layout == chartLayout) {
                return;
            }
            if (chartLayout != null) {
                chartLayout.removeOnAttachStateChangeListener(attachListener);
                attachListener = null;
                statePlot = null;
                metricPlot = null;
                metricPlotAbr = null;
            }
            chartLayout = layout;
            if (chartLayout != null) {
                // The listener waits until the layout is attached to a window before it hooks the
                // parent's layout changes.
                attachListener = new ChartLayoutListener(this);
                chartLayout.addOnAttachStateChangeListener(attachListener);
                statePlot = chartLayout.findViewById(R.id.statePlot);
                metricPlot = chartLayout.findViewById(R.id.metricPlot);
                // Set flags for the metric plot
                metricPlot.setFlags(19);
                metricPlotAbr = chartLayout.findViewById(R.id.metricPlotABR);
                // Set flags for the metric plot
                metricPlotAbr.setFlags(96);
                metricPlotAbr.useLeftAxis();
                metricPlotAbr.getAxisLeft().b(false);
                metricPlotAbr.getAxisRight().b(false);
                statePlot.setPlayerController(playerController);
                metricPlot.setPlayerController(playerController);
                metricPlotAbr.setPlayerController(playerController);
            }
        }

        /**
         * The lookup relies on ChartOverlayFactory having added the overlay under the same
         * DebugPlugin.overlayViewId.
         */
        @Override
        public Collection<Pair<Integer, View>> createViews(ViewGroup playerView) {
            // Return the already inflated overlay view
            return ViewScanner.scanForView(playerView, DebugPlugin.overlayViewId, RelativeLayout.class);
        }

        @Override
        public void onPlaybackConfigured(PlayerController player, MediaItemConfig mediaItemConfig) {

        }

        @Override
        public Class id() {
            return ChartController.class;
        }

        @Override
        public void onPlayerDestroyed(PlayerController player) {

        }

        /**
         * The overlay fetched from the player may or may not be the one already bound;
         * bindToLayout only does work when it differs.
         */
        @Override
        public void onPlayerReady(PlayerController player) {
            // Update the changed view
            RelativeLayout newPlayerView = (RelativeLayout) player.getView(DebugPlugin.overlayViewId);
            bindToLayout(newPlayerView, player);
        }

        @Override
        public void onRestoreState(PlayerController playerController, Bundle bundle) {

        }

        /**
         * An inner, non-static class, so it reads the controller's chartLayout and chartPosition
         * directly; ChartLayoutListener creates it with owner.new.
         */
        class PaddingLayoutListener implements View.OnLayoutChangeListener {

            /**
             * Pads the overlay by half the parent's size on the sides away from the chosen corner,
             * leaving the charts in one quarter; e.g. a 1920x1080 parent with LeftTop gets padding
             * left 0, top 0, right 960, bottom 540.
             */
            private void applyPadding(int width, int height) {
                if (chartLayout != null) {
                    switch (chartPosition) {
                        case LeftTop:
                            chartLayout.setPadding(0, 0, width / 2, height / 2);
                            break;
                        case RightTop:
                            chartLayout.setPadding(width / 2, 0, 0, height / 2);
                            break;
                        case LeftBottom:
                            chartLayout.setPadding(0, height / 2, width / 2, 0);
                            break;
                        case RightBottom:
                            chartLayout.setPadding(width / 2, height / 2, 0, 0);
                            break;
                        // Full screen
                        default:
                            chartLayout.setPadding(0, 0, 0, 0);
                            break;
                    }
                }
            }

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Width and height come from the parent's new bounds, since this listener is
                // registered on the parent.
                applyPadding(right - left, bottom - top);
            }
        }
    }
}
