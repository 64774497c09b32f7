/*
 * Logs in to the local CMS serving three assets, syncs them into the app's data, opens
 * MainActivity and plays two streams by tapping them. It checks the play count and last-played
 * time of asset 2. Then it checks that the recently played screen lists both played streams, the
 * later one first, and leaves out the unplayed one.
 */
package com.branovex.playmaker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.testing.Looping;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Streams played from the list are counted in the database and the recently played list shows
 * only them, the last played first.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentlyPlayedTest {
    /**
     * The list rows read as id then name, so these entries show as "1 Big Buck Bunny", "2 Sintel"
     * and "3 Elephants Dream".
     */
    private static final String ASSETS = "["
            + "{\"id\":1,\"name\":\"Big Buck Bunny\",\"codec\":\"H264\",\"extra\":\"\",\"manifest\":\"bbb/manifest.mpd\"},"
            + "{\"id\":2,\"name\":\"Sintel\",\"codec\":\"H264\",\"extra\":\"\",\"manifest\":\"sintel/manifest.mpd\"},"
            + "{\"id\":3,\"name\":\"Elephants Dream\",\"codec\":\"H264\",\"extra\":\"\",\"manifest\":\"ed/manifest.mpd\"}]";

    @Rule
    public final Host.Cms cms = new Host.Cms();

    @Test
    public void playedStreamsAreListedLastPlayedFirst() throws Exception {
        CmsService.Local service = cms.startAndLogIn(ASSETS);
        service.refreshRemoteData();
        // The sync runs in the background, so the test waits until all three assets are stored.
        Looping.runUntil("the sync", () -> service.getCount() == 3);
        new AppPreferences(RuntimeEnvironment.getApplication()).setViewFragment(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Looping.runUntil("the stream list", () -> Host.shows(activity, "2 Sintel"));

        Host.click(activity, "2 Sintel");
        // The pause gives the two plays different last-played times; without it they could share a
        // timestamp and their order would be undecided.
        Thread.sleep(20);
        Host.click(activity, "1 Big Buck Bunny");
        // Sintel was tapped once, so its count is 1, and its last-played time is now set.
        assertEquals(1, Asset.get(2).playCount);
        assertNotNull(Asset.get(2).lastPlayed);

        // The drawer is still open from the start.
        Host.click(activity, "Recently played");
        Looping.runUntil("the recent list", () -> Host.shows(activity, "2 Sintel"));
        List<String> texts = Host.shownTexts(activity.getWindow().getDecorView());
        // Big Buck Bunny was played after Sintel, so it must come earlier in the view-tree order
        // of shown texts.
        assertTrue(texts.indexOf("1 Big Buck Bunny") < texts.indexOf("2 Sintel"));
        assertFalse(texts.contains("3 Elephants Dream"));
    }
}
