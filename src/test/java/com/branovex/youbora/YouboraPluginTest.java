package com.branovex.youbora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import c.f.a.a.g.q;

import com.branovex.android.player.ChunkFormats;
import com.branovex.android.player.PlayerController;
import com.branovex.ima.PluginPlayback;
import com.branovex.testing.Looping;
import com.google.android.exoplayer2.Format;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Youbora chosen in the app's settings (the app registers every plug-in): a DAI stream with one
 * mid-roll break, paused, sought and played to its end, then a file that cannot be loaded. The
 * Youbora plugin receives the view's start, join, bitrate, pause, seek, ad break, fatal error and
 * stop.
 */
@RunWith(RobolectricTestRunner.class)
public class YouboraPluginTest {

    @Rule
    public final PluginPlayback host = new PluginPlayback(1);

    @Test
    public void playbackReachesTheYouboraPlugin() throws Exception {
        int plugins = q.instances.size();
        PlayerController controller = host.playDaiStream();
        ChunkFormats.video(controller, controller.getVideoQualities().get(0).toFormat());
        ChunkFormats.audio(controller, Format.createAudioSampleFormat("a", "audio/mp4a-latm", "mp4a.40.2", 128000,
                -1, 2, 48000, null, null, 0, "en"));
        // Through the mid-roll from 4 s to 6 s, then paused and sought.
        PluginPlayback.pauseAfterTheBreakSeekAndFinish(controller);
        q view = q.instances.get(plugins);
        assertInOrder(view.eventNames(), "start", "join", "adStart", "adStop", "pause", "seekBegin", "seekEnd",
                "resume", "stop");
        assertEquals("viewer-1", event(view, "start").params.get("username"));
        assertEquals(host.server.url("/dai/master.m3u8"), event(view, "start").params.get("resource"));
        assertEquals(10.0, event(view, "join").params.get("duration"));
        assertEquals(c.f.a.a.a.a_2.b_2.MID, event(view, "adStart").params.get("position"));
        q.Event pause = event(view, "pause");
        assertEquals(600000L, pause.params.get("bitrate"));
        assertEquals("avc1.4d401e", pause.params.get("videoCodec"));
        assertEquals("mp4a.40.2", pause.params.get("audioCodec"));
        assertEquals(8.0, event(view, "seekEnd").params.get("playhead"));
        assertEquals(10.0, event(view, "stop").params.get("playhead"));

        // A file that cannot be loaded ends its view with a fatal error.
        host.openMissingFile();
        Looping.runUntil(() -> q.instances.size() > plugins + 1
                && q.instances.get(plugins + 1).eventNames().contains("stop"));
        q failed = q.instances.get(plugins + 1);
        assertInOrder(failed.eventNames(), "start", "fatalError", "stop");
        assertEquals("16", event(failed, "fatalError").params.get("errorCode"));
        assertEquals("DOWNLOAD_ERROR", event(failed, "fatalError").params.get("errorMsg"));
    }

    private static q.Event event(q view, String name) {
        for (q.Event event : view.events) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        throw new AssertionError("no " + name + " in " + view.eventNames());
    }

    private static void assertInOrder(List<String> names, String... expected) {
        int from = 0;
        for (String name : expected) {
            int at = names.subList(from, names.size()).indexOf(name);
            assertTrue(name + " in order in " + names, at >= 0);
            from += at + 1;
        }
    }
}
