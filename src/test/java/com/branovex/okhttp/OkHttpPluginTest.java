/*
 * Verifies that the player's HTTP loads go through the OkHttp client built from the builder the
 * app hands to the plug-in. A network interceptor on that builder records each outgoing request
 * into sent, a copy-on-write list, so that it can be appended from loading threads while the test
 * reads it. The test registers the plug-in, starts the SDK and waits for the plug-in's factory to
 * become the event sink. It then plays a DASH manifest with a request modifier and checks the
 * recorded manifest request. Finally it opens a ranged read on the player's data source and
 * compares the bytes with the served file.
 */
package com.branovex.okhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * With the OkHttp plug-in registered as the app registers it, the player's HTTP loads go through
 * the OkHttp client built from the app's builder: the manifest of a playback, with the header a
 * request modifier adds, and a ranged read of the player's data source, answered with that range.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpPluginTest {

    @Rule
    public final StreamServer server = new StreamServer();
    @Rule
    public final SdkHost.Registrations registrations = new SdkHost.Registrations();
    private PlayerController controller;
    /** The requests as OkHttp put them on the wire. */
    private final List<Request> sent = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so the player is released before the next
        // test starts.
        RecordingPlayer.destroy(controller);
    }

    @Test
    public void playersHttpLoadsGoThroughOkHttp() throws Exception {
        // A network interceptor sees the request as OkHttp finally sends it, including headers
        // OkHttp adds itself. The Accept-Encoding check below relies on this: OkHttp would send
        // gzip unless a value was already set.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            sent.add(chain.request());
            // Passing the same request on unchanged keeps the load itself intact; the interceptor
            // only observes.
            return chain.proceed(chain.request());
        });
        // The plug-in is registered before the SDK starts, as an app would do, so that start-up
        // picks it up.
        PlayerSDK.registerPlugin(new OkHttpPlugin(builder));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkHost.start(activity);
        // The end of start-up runs the plug-in's init on the main thread.
        Looping.runUntil(
                () -> PlayerSDK.eventSink instanceof OkHttpPlugin.OkHttpDataSourceFactory);

        PlayerView playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        controller = playerView.getPlayerController();
        // The modifier changes the request in place and returns it, so the header must reach the
        // wire through OkHttp.
        controller.addRequestModifier(request -> {
            request.headers.put("X-Debug-Session", "s-42");
            return request;
        });
        String manifestUrl = server.url("/dash/manifest.mpd");
        RecordingPlayer.play(controller, manifestUrl);

        // Matches the exact manifest URL. If it is absent, the failure lists every request that
        // was sent.
        Request manifest = sent.stream().filter(r -> r.url().toString().equals(manifestUrl)).findFirst()
                .orElseThrow(() -> new AssertionError("manifest not sent through OkHttp: " + sent));
        assertEquals("s-42", manifest.header("X-Debug-Session"));
        assertEquals(new UserAgent().toString(), manifest.header("User-Agent"));
        assertEquals("identity", manifest.header("Accept-Encoding"));
        assertTrue(server.paths().toString(), server.paths().contains("/dash/manifest.mpd"));

        // A ranged read of the player's data source.
        DataSource source = controller.getDataProviderOrCreate().createDataSource();
        String mediaUrl = server.url("/media/video.mp4");
        // Position 1000 and length 5000 cover bytes 1000 to 5999 inclusive (1000 + 5000 − 1),
        // which is the Range value expected below.
        source.open(new DataSpec(Uri.parse(mediaUrl), 1000, 5000, null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // A read may return fewer bytes than the buffer holds, so only the count it returns is
        // written.
        while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, read);
        }
        source.close();

        assertTrue(server.paths().toString(), server.paths().contains("/media/video.mp4 bytes=1000-5999"));
        // Relies on the ranged read being the last request sent, after all of the playback's
        // loads.
        Request ranged = sent.get(sent.size() - 1);
        assertEquals(mediaUrl, ranged.url().toString());
        assertEquals("bytes=1000-5999", ranged.header("Range"));
        // copyOfRange's end is exclusive, so 1000 to 6000 gives the same 5000 bytes the range
        // asked for.
        assertArrayEquals(Arrays.copyOfRange(server.files.get("/media/video.mp4"), 1000, 6000), out.toByteArray());
    }
}
