/*
 * Loads the data track over HTTP and checks how its JSON becomes hotspots and scenes. setUp puts
 * the JSON under /media/data/, and the track URL from the extra is resolved against a manifest in
 * /media/. The decorator fetches it with a plain PlayerController and reports it through
 * onDataLoaded. The test polls the main looper until that callback fires or 10 s pass, then checks
 * times in milliseconds, scene order and a lookup by position, and releases the decorator.
 */
package com.branovex.sdk.viisights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.branovex.android.player.PlayerController;
import com.branovex.testing.StreamServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * viisights data for a stream: the asset's extra names the data track relative to the manifest,
 * the decorator loads it from this machine through the player's data source and hands over the
 * scenes (the player's chapters) and the hotspots of its timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class ViisightsDecoratorTest {

    /**
     * The URL is relative, so getHotspotsUri resolves it against the manifest:
     * "/media/manifest.mpd" gives "/media/data/hotspots.json", the path setUp serves.
     */
    private static final String EXTRA = "{\"tracks\":{\"viisights_hotspots\":{\"url\":\"data/hotspots.json\"}}}";

    /**
     * Times are in seconds here: the hotspot at 12–20 s must come out as 12000–20000 ms. The
     * scenes are listed out of order, 30–45 s before 0–29 s, so that the sort can be checked.
     */
    private static final String DATA = "{"
            + "\"hotSpotCategories\":[{\"label\":\"Goal\",\"startTimeInSeconds\":12,\"endTimeInSeconds\":20,"
            + "\"id\":\"h1\",\"categoryType\":\"event\",\"name\":\"goal\",\"score\":0.9}],"
            + "\"Context\":{\"Scences\":["
            + "{\"startTimeInSecond\":30,\"endTimeInSecond\":45,\"contentClasses\":[{\"name\":\"WEAPON\",\"score\":80,"
            + "\"attrbitues\":[{\"classType\":\"object\",\"name\":\"kind\",\"value\":\"Sword\",\"score\":70}]}]},"
            + "{\"startTimeInSecond\":0,\"endTimeInSecond\":29,\"contentClasses\":[{\"name\":\"PERSON\",\"score\":90,"
            + "\"classType\":\"face\",\"attrbitues\":[{\"classType\":\"face\",\"name\":\"who\",\"value\":\"Intro\",\"score\":60}]}],"
            + "\"categories\":[{\"label\":\"Opening\",\"id\":\"c1\",\"categoryType\":\"part\",\"name\":\"opening\",\"score\":0.5}]}"
            + "]}}";

    @Rule
    public final StreamServer server = new StreamServer();

    @Before
    public void setUp() throws Exception {
        server.put("/media/data/hotspots.json", DATA);
    }

    @Test
    public void loadGivesScenesAndHotspots() throws Exception {
        String manifest = server.url("/media/manifest.mpd");
        Uri hotspotsUri = ViisightsTracks.parse(EXTRA).getHotspotsUri(manifest);

        // A one-element array lets the anonymous listener store the result, since a local variable
        // it captures must be effectively final.
        final ViisightsData[] loaded = new ViisightsData[1];
        ViisightsDecorator.ViisightsListener listener = new ViisightsDecorator.ViisightsListener() {
            @Override
            public void onDataLoaded(ViisightsData data) {
                loaded[0] = data;
            }

            @Override
            public void onScenesChanged(long positionMs, List<Scene> scenes) {
            }
        };
        PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        ViisightsDecorator decorator = new ViisightsDecorator();
        decorator.load(hotspotsUri, controller, listener);

        // The load runs on other threads and its result may be posted to the main looper, so the
        // loop sleeps and idles in turn. Past the 10 s deadline, loaded stays null and the
        // assertion below reports it.
        long deadline = System.currentTimeMillis() + 10000;
        while (loaded[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViisightsData data = loaded[0];
        assertNotNull("the data must load from the local server", data);

        // Hotspots, in milliseconds.
        assertEquals(1, data.hotspotCategories.length);
        assertEquals("Goal", data.hotspotCategories[0].label);
        assertEquals(12000, data.hotspotCategories[0].startMs);
        assertEquals(20000, data.hotspotCategories[0].endMs);

        // Scenes come sorted by start; the first attribute names the chapter.
        assertEquals(2, data.scenes.length);
        // Sorting puts the 0–29 s scene first, although it comes second in DATA.
        assertEquals(0, data.scenes[0].startMs);
        assertEquals("Intro", data.scenes[0].contentClasses[0].attributes[0].value);
        assertEquals("Opening", data.scenes[0].categories[0].label);
        assertEquals("WEAPON", data.scenes[1].contentClasses[0].name);
        assertEquals(30000, data.scenes[1].startMs);

        // A position inside the second scene finds it.
        List<Scene> at = data.getScenesAt(31000);
        assertArrayEquals(new Scene[]{data.scenes[1]}, at.toArray());
        // The decorator is released once the checks pass.
        decorator.release();
    }
}
