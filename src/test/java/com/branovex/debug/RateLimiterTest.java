/*
 * Registers a debug plug-in with its rate limiter on, and opens the player's HTTP data source on a
 * separate thread to read and time the first megabyte of a served file. Meanwhile the main thread
 * advances the main looper by the real time that passes, since the limiter reads that clock. After
 * the read, the bytes are compared with the served file, and the measured rate must fall between
 * 70% and 115% of 4 Mbit/s.
 */
package com.branovex.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.PlayerDataSourceFactory;
import com.branovex.testing.StreamServer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.branovex.testing.SdkHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The debug plug-in with its rate limiter on throttles the player's HTTP loads: a megabyte read
 * from a local server (which sends it about twice as fast) arrives at the set limit of 4 Mbit/s.
 */
@RunWith(RobolectricTestRunner.class)
public class RateLimiterTest {

    /**
     * At 4 Mbit/s, 1 MiB = 8_388_608 bits takes about 2.1 s.
     */
    private static final long LIMIT_BITS_PER_SECOND = 4_000_000;
    /**
     * One MiB, read from offset 0.
     */
    private static final int LENGTH = 1024 * 1024;

    @Rule
    public final StreamServer server = new StreamServer();
    /** The app registered its own debug plug-in at start-up; this test registers one itself. */
    @Rule
    public final SdkHost.Registrations registrations = new SdkHost.Registrations(DebugPlugin.class,
            DebugPluginFactory.class, ChartControllerFactory.class, ChartOverlayPlugin.class);

    @Test
    public void downloadIsSlowedToTheLimit() throws Exception {
        // As the app registers the plug-in; the limiter has no setter and is switched on from
        // inside the package.
        DebugPlugin.DebugConfigBuilder builder = new DebugPlugin.DebugConfigBuilder()
                .setChartPosition(DebugPlugin.ChartPosition.Fullscreen)
                .setOverlayEnabled(false);
        // Package-private fields with no setters, set before build().
        builder.rateLimiterEnabled = true;
        builder.rateLimit = LIMIT_BITS_PER_SECOND;
        DebugPlugin plugin = builder.build();
        PlayerSDK.registerPlugin(plugin);
        // After registration, the SDK's eventSink must be the very limiter object of this plug-in,
        // not just an equal one.
        assertSame(plugin.getRateLimiter(), PlayerSDK.eventSink);

        // The player's HTTP source, read on a loader thread.
        DataSource source = new PlayerDataSourceFactory(RuntimeEnvironment.getApplication()).createDataSource();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-element array, so that the lambda can store the elapsed time that the main thread
        // reads after join.
        long[] elapsedNs = new long[1];
        Thread loader = new Thread(() -> {
            try {
                long start = System.nanoTime();
                // Asks for LENGTH bytes starting at position 0, with no cache key.
                source.open(new DataSpec(Uri.parse(server.url("/media/video.mp4")), 0, LENGTH, null));
                byte[] buffer = new byte[16 * 1024];
                int read;
                // Reads in 16 KiB chunks until end of input; a read may return fewer bytes than
                // asked, so only the count read is written.
                while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    out.write(buffer, 0, read);
                }
                // Taken before close, so the time covers the open and all reads.
                elapsedNs[0] = System.nanoTime() - start;
                source.close();
            } catch (Throwable e) {
                // Any throwable is kept for the main thread, because an exception on this thread
                // would not fail the test.
                failure.set(e);
            }
        });
        loader.start();
        // The device clock that the limiter reads moves with real time, millisecond by millisecond.
        long last = System.nanoTime();
        // A 20 s upper bound, against the roughly 2.1 s the read needs at the limit.
        long deadline = last + 20_000_000_000L;
        while (loader.isAlive() && System.nanoTime() < deadline) {
            Thread.sleep(1);
            long now = System.nanoTime();
            // Advances the looper by exactly the real time since the last step, so its clock
            // follows System.nanoTime.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
        // The interrupt matters only if the deadline passed with the loader still running; join
        // then waits for the thread to end.
        loader.interrupt();
        loader.join();
        assertNull(failure.get());
        // Compares against the first LENGTH bytes of the served file.
        assertArrayEquals(Arrays.copyOf(server.files.get("/media/video.mp4"), LENGTH), out.toByteArray());

        // The limiter only waits, and each wait may run a little long: the rate lands at or just
        // under the limit.
        double bitsPerSecond = LENGTH * 8.0 / (elapsedNs[0] / 1e9);
        assertTrue("rate " + bitsPerSecond, bitsPerSecond <= LIMIT_BITS_PER_SECOND * 1.15
                && bitsPerSecond >= LIMIT_BITS_PER_SECOND * 0.7);
    }
}
