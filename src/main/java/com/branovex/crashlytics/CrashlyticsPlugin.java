package com.branovex.crashlytics;

import com.branovex.android.PluginBase;
import com.branovex.tracing.Tracer;
import com.branovex.utils.Logger;

/**
 * The Crashlytics plugin reports exceptions in the integrated VideoPlayer
 * to Crashlytics
 *
 */
public class CrashlyticsPlugin extends PluginBase {

    /**
     * Each call hands a new CrashlyticsReporter to Tracer.
     */
    @Override
    protected void onRegister() {
        Logger.info("CrashlyticsPlugin", "Registering Crashlytics reporter");
        Tracer.addReporter(new CrashlyticsReporter());
    }
}
