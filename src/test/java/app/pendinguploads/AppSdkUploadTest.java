/*
 * Tests AppSdk against a local collection server kept by the StreamServer rule. init builds the
 * config JSON, whose URL templates all start at that server's address. The tests make the player's
 * calls in order and poll the server's recorded hits with waitFor until the expected requests
 * arrive. They then close the SDK and check each request's method, path and filled-in query.
 */
package app.pendinguploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branovex.testing.Looping;
import com.branovex.testing.StreamServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The measurement job as the Nielsen plug-in drives AppSdk: pings built from the init JSON's URL
 * templates, cached, and uploaded to a collection server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSdkUploadTest {
    @Rule
    public final StreamServer server = new StreamServer();
    /**
     * Set before each test from the rule's server, so every template URL below points at it.
     */
    private String base;

    @Before
    public void startServer() throws IOException {
        base = server.url("");
    }

    /**
     * Placeholders are filled from this JSON and the metadata. In the first test {appid} becomes
     * TEST-APP, {assetid} becomes asset-1 and the segment bounds become 0 and 4, giving
     * "ping?ci=TEST-APP&asset=asset-1&type=content&ev=stop&s=0&e=4&st=...". Without withEmmAndCat,
     * no emm or cat URL is configured.
     */
    private JSONObject init(boolean withEmmAndCat) throws Exception {
        JSONObject init = new JSONObject()
                .put("appid", "TEST-APP").put("appname", "Player").put("sfcode", "local")
                .put("nol_pingURL", base + "/ping?ci={appid}&asset={assetid}&type={type}&ev={nol_event}"
                        + "&s={nol_segStart}&e={nol_segEnd}&st={nol_sendTime}");
        if (withEmmAndCat) {
            init.put("nol_emmURL_app", base + "/emm?ci={appid}");
            init.put("nol_catURL", base + "/cat?ev={nol_eventtype}&dev={nol_deviceId}");
        }
        return init;
    }

    private static JSONObject content() throws Exception {
        return new JSONObject().put("assetid", "asset-1").put("type", "content").put("length", 60).put("title", "Clip");
    }

    /**
     * Keeps the server's order. The prefix holds both method and path, so "GET /ping" never
     * matches a "POST /cat" request.
     */
    private List<String> hitsStartingWith(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String hit : server.hits()) {
            if (hit.startsWith(prefix)) {
                found.add(hit);
            }
        }
        return found;
    }

    /**
     * Returns once at least count matching hits exist; the description lists every hit so far.
     */
    private void waitFor(String prefix, int count) {
        Looping.runUntil(() -> "requests " + server.hits(), () -> hitsStartingWith(prefix).size() >= count);
    }

    @Test
    public void viewedSegmentsReachTheCollectionServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new CopyOnWriteArrayList<String>();
        // The listener records "code message" strings into a thread-safe list, which is read only
        // after the waits.
        AppSdk sdk = new AppSdk(context, init(true), (time, code, message) -> events.add(code + " " + message));

        // The calls NielsenPlaybackListener makes: Preparing, Playing, ticks, Pausing, Playing,
        // ticks, Finished.
        JSONObject channel = new JSONObject().put("channelName", "asset-1").put("videoUrl", "clip-1");
        sdk.play(channel);
        sdk.loadMetadata(content());
        // Positions are whole seconds; ticks 0 to 4 followed by stop close the first viewed
        // segment, with s=0 and e=4.
        for (long s = 0; s <= 4; s++) {
            sdk.setPlayheadPosition(s);
        }
        sdk.stop();
        // Loading the metadata again starts a new segment, so ticks 5 to 9 produce the second
        // ping, with s=5 and e=9, rather than extending the first.
        sdk.loadMetadata(content());
        for (long s = 5; s <= 9; s++) {
            sdk.setPlayheadPosition(s);
        }
        sdk.stop();
        sdk.end();

        // All four waits finish before close, so the counts below see every request.
        waitFor("GET /ping", 2);
        waitFor("GET /emm", 1);
        waitFor("POST /cat?ev=loadMetadata", 2);
        waitFor("POST /cat?ev=end", 1);
        sdk.close();

        List<String> pings = hitsStartingWith("GET /ping");
        assertEquals(server.hits().toString(), 2, pings.size());
        assertTrue(pings.get(0), pings.get(0).startsWith("GET /ping?ci=TEST-APP&asset=asset-1&type=content&ev=stop&s=0&e=4&st="));
        assertTrue(pings.get(1), pings.get(1).startsWith("GET /ping?ci=TEST-APP&asset=asset-1&type=content&ev=stop&s=5&e=9&st="));
        // The send time and the ping's age are filled in when it leaves.
        assertTrue(pings.get(0), pings.get(0).matches(".*&st=\\d+&vtoff=\\d+&rnd=\\d+"));
        // Exactly one emm request is expected, even though metadata was loaded twice.
        assertEquals(1, hitsStartingWith("GET /emm?ci=TEST-APP").size());
        // Each API call is also logged to the CAT URL.
        assertEquals(2, hitsStartingWith("POST /cat?ev=loadMetadata").size());
        assertTrue(events.contains("0 App SDK was successfully initiated"));
    }

    @Test
    public void failedPingStaysCachedAndIsSentAgain() throws Exception {
        // The first two sends fail; the ping stays cached and a later tick sends it again.
        AtomicInteger sends = new AtomicInteger();
        // Responses 1 and 2 are 500 and later ones are 200, so three ping requests are expected:
        // two failures and one success.
        server.handle("/ping", exchange -> exchange.sendResponseHeaders(sends.incrementAndGet() <= 2 ? 500 : 200, -1));
        AppSdk sdk = new AppSdk(RuntimeEnvironment.getApplication(), init(false), null);
        sdk.play(new JSONObject().put("channelName", "asset-1"));
        sdk.loadMetadata(content());
        sdk.setPlayheadPosition(0);
        sdk.setPlayheadPosition(1);
        sdk.stop();

        waitFor("GET /ping", 3);
        sdk.close();

        // Every request carries the same segment, s=0 and e=1, so the retries resend the cached
        // ping rather than building new ones.
        for (String ping : hitsStartingWith("GET /ping")) {
            assertTrue(ping, ping.startsWith("GET /ping?ci=TEST-APP&asset=asset-1&type=content&ev=stop&s=0&e=1&st="));
        }
    }
}
