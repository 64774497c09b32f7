/*
 * Registers CrashlyticsPlugin directly, sends an attribute, a numeric value, a tagged log line and
 * an exception through Tracer, and finds each one in the static keys, logs and exceptions
 * collections of Crashlytics.
 */
package com.branovex.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branovex.tracing.Tracer;
import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Once the Crashlytics plug-in is registered, what the SDK traces reaches Crashlytics.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsPluginTest {

    @Test
    public void tracedKeysLogsAndExceptionsReachCrashlytics() {
        new CrashlyticsPlugin().onRegister();

        Tracer.setAttribute("CL-Playback-URL", "http://127.0.0.1/a.mpd");
        Tracer.setValue("CL-Playback-PositionMS", 90000L);
        Tracer.log("DisplayHelper", "Secondary display usage not permitted!");
        IllegalStateException error = new IllegalStateException("boom");
        Tracer.logException(error);

        assertEquals("http://127.0.0.1/a.mpd", Crashlytics.keys.get("CL-Playback-URL"));
        // The expected int 90000 is boxed as an Integer, so the stored key must be an Integer even
        // though 90000L was traced.
        assertEquals(90000, Crashlytics.keys.get("CL-Playback-PositionMS"));
        // The expected line has the form [tag] message.
        assertTrue(Crashlytics.logs.contains("[DisplayHelper] Secondary display usage not permitted!"));
        assertTrue(Crashlytics.exceptions.contains(error));
    }
}
