/*
 * Holds the debug settings built by DebugConfigBuilder and, on registration, installs what they
 * enable into the player SDK. The per-player logging factory is always installed, and the chart
 * overlay pieces only when the overlay is on. A log of supported DRM schemes and their security
 * levels and a rate-tracking wrapper around the SDK's event sink are each added behind their own
 * flag. The settings are final fields read directly by DebugPlaybackListener, NetworkLogger and
 * the chart classes.
 */
package com.branovex.debug;

import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmScheme;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides the debug plugin. The debug plugin adds a debugging overlay to the
 * player with additional debugging information.
 *
 */
public class DebugPlugin extends PluginBase {
    /**
     * The shared id under which ChartOverlayFactory adds the overlay and the chart controller
     * later looks it up.
     */
    public static final int overlayViewId = R.id.presto_debug_overlay_view;

    public final boolean overlayEnabled;
    public final boolean logBundles;
    public final boolean logDownloadStart;
    public final boolean logDownloadEnd;
    public final boolean logDrmEvents;
    public final boolean logBufferDiscard;
    public final boolean logDownloadError;
    public final boolean enableDecoderEvents;
    public final boolean logDecoderEvents;
    public final boolean rateLimiterEnabled;
    public final long rateLimit;
    public final boolean enableTrackInfo;
    public final boolean playerEventLog;
    public final boolean logDrmLevels;
    /**
     * Data-type codes that NetworkLogger matches against request and response types; an empty list
     * logs no traffic of that kind. The builder's own list instances are kept, not copied.
     */
    public final List<Integer> requestLogTypes;
    public final List<Integer> responseLogTypes;
    public final ChartPosition chartPosition;

    /**
     * Set only when onRegister runs with the rate limiter enabled; otherwise null.
     */
    private RateTrackingDataSourceFactory rateLimiter;

    private DebugPlugin(DebugConfigBuilder builder) {
        this.logBundles = builder.logBundles;
        this.logDownloadStart = builder.logDownloadStart;
        this.logDownloadEnd = builder.logDownloadEnd;
        this.logDrmEvents = builder.logDrmEvents;
        this.logBufferDiscard = builder.logBufferDiscard;
        this.overlayEnabled = builder.overlayEnabled;
        this.logDownloadError = builder.logDownloadError;
        this.requestLogTypes = builder.requestLogTypes;
        this.responseLogTypes = builder.responseLogTypes;
        this.chartPosition = builder.chartPosition;
        this.enableDecoderEvents = builder.enableDecoderEvents;
        this.logDecoderEvents = builder.logDecoderEvents;
        this.rateLimiterEnabled = builder.rateLimiterEnabled;
        this.enableTrackInfo = builder.enableTrackInfo;
        this.playerEventLog = builder.playerEventLog;
        this.rateLimit = builder.rateLimit;
        this.logDrmLevels = builder.logDrmLevels;
    }

    @Override
    protected void onRegister() {
        Logger.info("DebugPlugin", "Debug Plugin registered");
        // Registered regardless of flags; each DebugPlaybackListener it creates decides from these
        // flags what to hook up.
        PlayerSDK.registerPlayerControllerPlugin(new DebugPluginFactory(this));

        if (overlayEnabled) {
            // Both overlay pieces are needed: the view plugin inflates and attaches the chart
            // layout, and the controller factory binds charts to it.
            PlayerSDK.registerPlayerViewPlugin(new ChartOverlayPlugin());
            PlayerSDK.registerPlayerControllerPlugin(new ChartControllerFactory(chartPosition));
        }
        if (logDrmLevels) {
            Logger.info("DebugPlugin", "Number of supported DRM systems: " + DrmHelper.getSupportedSchemes().size());
            for (DrmScheme s : DrmHelper.getSupportedSchemes()) {
                Logger.info("DebugPlugin", "Supported DRM " + s + " security level: " + DrmHelper.getSecurityLevel(s));
            }
        }
        if (rateLimiterEnabled) {
            Logger.info("DebugPlugin", "Rate limiter enabled with initial limit set to " + StringFormatter.formatBitrate(rateLimit));

            // Restrict via event sink
            rateLimiter = new RateTrackingDataSourceFactory(PlayerSDK.eventSink, rateLimit);
            // The new factory wraps whatever sink is current at this moment and then replaces it,
            // so a second registration would wrap the wrapper.
            PlayerSDK.eventSink = rateLimiter;
        }
    }

    /**
     * Null unless the rate limiter was enabled and onRegister has run.
     */
    public TimeSource getRateLimiter() {
        return rateLimiter;
    }

    /**
     * Logs the values found in the bundle to the logger.
     *
     * @param title  they message prefix.
     * @param bundle the bundle to log.
     */
    static void logBundle(String title, Bundle bundle) {
        // Recurses into nested bundles with the same title, so depth is not visible in the output:
        // {a=1, b={c=2}} logs "T: a -> 1", "T: b -> Bundle" and "T: c -> 2", in keySet order. A
        // null bundle throws at keySet.
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object o = bundle.get(key);
            if (o instanceof Bundle) {
                Logger.debug("DebugPlugin", title + ": " + key + " -> Bundle");
                logBundle(title, (Bundle) o);
            } else {
                Logger.debug("DebugPlugin", title + ": " + key + " -> " + o);
            }
        }
    }

    /**
     * Fullscreen is the builder default; the padding code treats it, like any unlisted value, as
     * no padding.
     */
    public enum ChartPosition {

        Fullscreen, LeftTop, RightTop, LeftBottom, RightBottom
    }

    /**
     * Only the chart position and overlay flag have setters; every other flag starts false,
     * rateLimit at 0 and both lists empty unless set from within this package.
     */
    public static class DebugConfigBuilder {
        boolean logBundles;
        boolean logDownloadStart;
        boolean logDownloadEnd;
        boolean logDrmEvents;
        boolean logBufferDiscard;
        boolean overlayEnabled;
        boolean logDownloadError;
        boolean enableDecoderEvents;
        boolean logDecoderEvents;
        boolean rateLimiterEnabled;
        long rateLimit;
        boolean enableTrackInfo;
        boolean playerEventLog;
        boolean logDrmLevels;
        final List<Integer> requestLogTypes = new ArrayList<>();
        final List<Integer> responseLogTypes = new ArrayList<>();
        ChartPosition chartPosition = ChartPosition.Fullscreen;

        public DebugConfigBuilder() {
        }

        public DebugConfigBuilder setChartPosition(ChartPosition chartPosition) {
            this.chartPosition = chartPosition;
            return this;
        }

        public DebugConfigBuilder setOverlayEnabled(boolean overlayEnabled) {
            this.overlayEnabled = overlayEnabled;
            return this;
        }

        /**
         * Each build creates a new plugin that shares this builder's two list instances.
         */
        public DebugPlugin build() {
            return new DebugPlugin(this);
        }

    }

}
