/*
 * Checks that the measurement plug-in reports each viewed segment of a DAI playback. The plug-in
 * is registered in the SDK with ping and category URL templates that point at a local recording
 * server. The rule field sets up the plug-in and server before each test. The test plays the
 * stream, drives the pause, seek and finish through a shared helper, and runs the main looper
 * until four pings and the end event have arrived. It then checks the pings in order, reading them
 * through pings(), which keeps only the ping hits and cuts off what the SDK appends when it sends
 * them.
 */
package com.branovex.nielsen;

import static org.junit.Assert.assertTrue;

import com.branovex.android.player.PlayerController;
import com.branovex.ima.PluginPlayback;
import com.branovex.testing.Looping;
import com.branovex.testing.SdkHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Nielsen chosen in the app's settings, the plug-in configured with a collection server on this
 * machine: a DAI stream with one mid-roll break, paused, sought and played to its end. The
 * measurement pings of the viewed content and ad segments reach the collection server.
 */
@RunWith(RobolectricTestRunner.class)
public class NielsenPluginTest {

    /** Nielsen, configured with the collection server of this machine. */
    @Rule
    public final PluginPlayback host = new PluginPlayback(3, server -> SdkHost.register(new NielsenPlugin(
            new JSONObject().put("appid", "TEST-APP").put("appname", "PlayMaker App").put("sfcode", "local")
                    .put("nol_pingURL", server.url("/ping?ci={appid}&asset={assetid}&type={type}&len={length}"
                            + "&ev={nol_event}&s={nol_segStart}&e={nol_segEnd}"))
                    .put("nol_catURL", server.url("/cat?ev={nol_eventtype}")))));

    @Test
    public void viewedSegmentsReachTheCollectionServer() throws Exception {
        PlayerController controller = host.playDaiStream();
        // Through the mid-roll from 4 s to 6 s, then paused and sought.
        PluginPlayback.pauseAfterTheBreakSeekAndFinish(controller);
        // Both the fourth ping and the end event are awaited, so the assertions below never run on
        // a partial list of hits.
        Looping.runUntil(() -> pings().size() == 4 && host.server.hits().contains("POST /cat?ev=end"));

        // Content up to the break, the break (2 s, from its own start), content up to the pause
        // and, after the seek, up to the end (the last whole second reported before it).
        String content = "GET /ping?ci=TEST-APP&asset=asset-7&type=content&len=10&ev=stop";
        List<String> pings = pings();
        // Only the start of the first content segment is pinned, and its end second is left free.
        assertTrue(pings.toString(), pings.get(0).startsWith(content + "&s=0&e="));
        assertTrue(pings.toString(),
                pings.get(1).startsWith("GET /ping?ci=TEST-APP&asset=ad-0&type=midroll&len=2&ev=stop&s=0&e="));
        assertTrue(pings.toString(), pings.get(2).startsWith(content + "&s=6&e="));
        String last = pings.get(3);
        assertTrue(pings.toString(), last.startsWith(content)
                && Integer.parseInt(last.substring(last.lastIndexOf("&e=") + 3)) >= 9);
        assertTrue(host.server.hits().contains("POST /cat?ev=play"));
    }

    /** The measurement pings received, without the send-time parameters the SDK appends. */
    private List<String> pings() {
        List<String> pings = new ArrayList<>();
        for (String hit : host.server.hits()) {
            if (hit.startsWith("GET /ping")) {
                // indexOf returns -1 when "&vtoff=" is absent, and substring(0, -1) then throws.
                // Every recorded ping must therefore carry that parameter.
                pings.add(hit.substring(0, hit.indexOf("&vtoff=")));
            }
        }
        return pings;
    }
}
