/*
 * Plays the stream with ads and then the missing file through the host rule, and checks the
 * q.instances entries added meanwhile: the first new entry must hold the playback's events and the
 * second the failed load's. Only the count taken before playback tells the test where its own
 * entries begin, and the helpers at the end only read an entry's events list.
 */
package com.branovex.youbora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import c.f.a.a.g.q;

import com.branovex.android.player.PlayerController;
import com.branovex.ima.PluginPlayback;
import com.branovex.testing.Looping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Youbora chosen in the app's settings (the app registers every plug-in): a DASH stream with a
 * pre-roll and a mid-roll (client-side ads), paused, sought and played to its end, then a file that
 * cannot be loaded. The Youbora plugin receives the view's start, join, the bitrate and codecs of
 * the chunks played, pause, seek, ad breaks, fatal error and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class YouboraPluginTest {

    @Rule
    public final PluginPlayback host = new PluginPlayback(1);

    @Test
    public void playbackReachesTheYouboraPlugin() throws Exception {
        // Index of the first entry this test adds: the playback's view sits at plugins and the
        // failed load's at plugins + 1.
        int plugins = q.instances.size();
        PlayerController controller = host.playDashWithAds();
        // Through the pre-roll and the mid-roll at 5 s, then paused and sought.
        PluginPlayback.pauseAfterTheBreakSeekAndFinish(controller);
        q view = q.instances.get(plugins);
        // Other events may fall between these names; only their relative order is checked.
        assertInOrder(names(view), "start", "adStart", "adStop", "adStart", "adStop", "pause", "seekBegin", "seekEnd",
                "resume", "stop");
        assertEquals("viewer-1", event(view, "start").params.get("username"));
        assertEquals(host.server.url("/dash/stream.mpd"), event(view, "start").params.get("resource"));
        assertEquals(12.0, event(view, "join").params.get("duration"));
        List<Object> adPositions = new ArrayList<>();
        // Collects the position param of each adStart in arrival order, so two breaks give a
        // two-item list.
        for (q.Event event : view.events) {
            if (event.name.equals("adStart")) {
                adPositions.add(event.params.get("position"));
            }
        }
        assertEquals(List.of(c.f.a.a.a.a_2.b_2.PRE, c.f.a.a.a.a_2.b_2.MID), adPositions);
        // The bitrate and codecs of the chunks played.
        q.Event pause = event(view, "pause");
        assertEquals(600000L, pause.params.get("bitrate"));
        assertEquals("avc1.4d401e", pause.params.get("videoCodec"));
        assertEquals("mp4a.40.2", pause.params.get("audioCodec"));
        assertEquals(8.0, event(view, "seekEnd").params.get("playhead"));
        assertEquals(12.0, event(view, "stop").params.get("playhead"));

        // A file that cannot be loaded ends its view with a fatal error.
        host.openMissingFile();
        // The failed load ends on its own, so this waits for a second new entry that has reached
        // stop; the size test comes first so get(plugins + 1) stays in range.
        Looping.runUntil(() -> q.instances.size() > plugins + 1
                && names(q.instances.get(plugins + 1)).contains("stop"));
        q failed = q.instances.get(plugins + 1);
        assertInOrder(names(failed), "start", "fatalError", "stop");
        assertEquals("16", event(failed, "fatalError").params.get("errorCode"));
        assertEquals("DOWNLOAD_ERROR", event(failed, "fatalError").params.get("errorMsg"));
    }

    private static q.Event event(q view, String name) {
        for (q.Event event : view.events) {
            if (event.name.equals(name)) {
                // Returns the first match, so for adStart the params are those of the earliest
                // break.
                return event;
            }
        }
        // An absent event fails the test with the whole event list in the message instead of
        // giving null.
        throw new AssertionError("no " + name + " in " + view.events);
    }

    /** The names of the events the plugin recorded, in order. */
    private static List<String> names(q view) {
        List<String> names = new ArrayList<>();
        for (q.Event event : view.events) {
            names.add(event.name);
        }
        return names;
    }

    private static void assertInOrder(List<String> names, String... expected) {
        int from = 0;
        for (String name : expected) {
            // Searching only past the last match makes repeats count: for names start, adStart,
            // adStop, adStart and expected adStart, adStop, adStart, from goes 0, 2, 3, 4.
            int at = names.subList(from, names.size()).indexOf(name);
            assertTrue(name + " in order in " + names, at >= 0);
            from += at + 1;
        }
    }
}
