package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Events raised on a loader thread, as the data sources and the media source forwarder raise
 * them, reach the controller's listeners on the main thread, in order, at the right callback; a
 * destroy reaches the state listeners' teardown.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerListenersTest {

    @Test
    public void loaderThreadEventsReachTheRightCallbacksOnTheMainThread() throws Exception {
        final PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        final Thread mainThread = Thread.currentThread();
        final List<String> events = new ArrayList<>();
        controller.addListener(new PlaybackEventAdapter() {
            @Override
            public void onError(BranovexPlayerException e) {
                events.add("error " + e.getType() + (Thread.currentThread() == mainThread ? "" : " off main"));
            }
        });
        // Finished loads arrive at onLoadCompleted, bytes before duration, which is where the chunk
        // download chart and the analytics plug-ins read them.
        controller.addListener(new MediaLoadEventAdapter() {
            @Override
            public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int reason, Format format,
                                       long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                                       long bytesLoaded, long loadDurationMs, int attempt, int maxAttempts) {
                events.add("loaded " + dataSpec.uri.getLastPathSegment() + " track " + trackType + " type " + dataType
                        + ": " + bytesLoaded + " bytes in " + loadDurationMs + " ms, attempt " + attempt + "/" + maxAttempts
                        + (Thread.currentThread() == mainThread ? "" : " off main"));
            }
        });

        final MediaSourceEventForwarder forwarder = new MediaSourceEventForwarder(controller);
        final DataSpec segment = new DataSpec(Uri.parse("http://127.0.0.1:9/video/seg1.m4s"));
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                PlayerListeners dispatcher = controller.getEventDispatcher();
                dispatcher.notifyConnectivityLost();
                dispatcher.notifyConnectivityLost();
                forwarder.onLoadCompleted(0, null,
                        new LoadEventInfo(segment, segment.uri, Collections.<String, List<String>>emptyMap(),
                                1000L, 250L, 500_000L, 1, 3),
                        new MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_VIDEO, null, 0, null, 0L, 4000L));
                dispatcher.notifyConnectivityGained();
            }
        });
        loader.start();
        loader.join();
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(
                "error 20",
                "loaded seg1.m4s track 0 type 1: 500000 bytes in 250 ms, attempt 1/3",
                "error 21"), events);
    }

    @Test
    public void destroyRunsTheStateListenersTeardownOnce() {
        // The plug-ins' state listeners release what they hold for the player in onPlayerDestroyed
        // (the thumbnail and BIF loaders, viisights): destroy is what calls it. A player that never
        // left Idle reports no release.
        PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        controller.addListener(new ComponentEventAdapter() {
            @Override
            public void onPlayerDestroyed(PlayerController player) {
                calls.add(player == controller ? "teardown" : "teardown of another player");
            }

            @Override
            public void onPlayerReleased(PlayerController player) {
                calls.add("released");
            }
        });
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("teardown"), calls);
    }
}
