package com.branovex.ima;

import com.branovex.android.PluginBase;
import com.branovex.android.analytics.AdsHandler;
import com.branovex.android.analytics.AdsHandlerFactory;
import com.branovex.android.analytics.AdsHandlerRegistry;
import com.branovex.android.analytics.ParcelableBundle;
import com.branovex.utils.Logger;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.util.Assertions;

/**
 * <code>ImaPlugin</code> enables support for IMA VAST ad tag urls.
 */
public class ImaPlugin extends PluginBase implements AdsHandlerFactory {

    private ImaSdkSettings imaSdkSettings;
    private boolean enabled = true;

    /**
     * Constructing any ImaPlugin resets the shared threshold, which also overrides an earlier call
     * to the setter.
     */
    public ImaPlugin() {
        // Disable default thresholding
        setThresholdEndOfContentMs(C.TIME_UNSET);
    }

    /**
     * Sets the end of content threshold of the IMA ads loader. The default value on {@link ImaPlugin} is
     * {@link C#TIME_UNSET}.
     *
     * @param thresholdEndOfContentMs The threshold in milliseconds, non-negative or {@link C#TIME_UNSET}.
     */
    public static void setThresholdEndOfContentMs(long thresholdEndOfContentMs) {
        Assertions.checkArgument(thresholdEndOfContentMs >= 0 || thresholdEndOfContentMs == C.TIME_UNSET);
        // This is a static field, so the value applies to every ImaAdsLoader in the process and
        // the last write wins.
        ImaAdsLoader.THRESHOLD_END_OF_CONTENT_MS = thresholdEndOfContentMs;
    }

    @Override
    public AdsHandler createAdsHandler(ParcelableBundle parcelableBundle) {
        // Switched off, the bundle is ignored as a null one is, so the content plays without ads.
        if (!enabled) {
            parcelableBundle = null;
        }
        // A stream config takes precedence and selects the stream loader. Otherwise an ad tag
        // source is built.
        if (parcelableBundle != null) {
            StreamConfig streamConfig = StreamConfig.fromBundle(parcelableBundle);
            if (streamConfig != null) {
                return new ImaStreamLoader(streamConfig, imaSdkSettings);
            }
        }
        // A null bundle gives a default config with no url, so the source requests no ads.
        AdTagConfig adTagConfig = AdTagConfig.fromBundle(parcelableBundle);
        return new ImaAdsSource(adTagConfig, imaSdkSettings);
    }

    @Override
    public String getName() {
        return "plugin_ima";
    }

    /**
     * Sets the IMA settings.
     *
     * @param imaSdkSettings imaSdkSettings
     */
    public void setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
        this.imaSdkSettings = imaSdkSettings;
    }

    /**
     * Sets the enabled flag.
     *
     * @param enabled enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void onRegister() {
        Logger.info("ImaPlugin", "Plugin registered: IMA");
        AdsHandlerRegistry.register(this);
    }

}
