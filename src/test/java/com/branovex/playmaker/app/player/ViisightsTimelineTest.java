/*
 * Checks that scene and hotspot data served next to an offline DASH manifest reach the player
 * screen's chapter list and hotspot plot. setUp puts one JSON document on the local server, and
 * the asset's extra names it, by a path relative to the manifest, for both the scenes track and
 * the hotspots track. The test opens PlayerActivity directly from PlayerLauncher's default intent
 * and waits for playback. It then reads the chapter texts and samples the plot's pixels through
 * pixels. Native graphics mode is set so that drawing into a Bitmap gives real pixels to compare.
 */
package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.branovex.android.player.PlayerController;
import com.branovex.playmaker.app.Host;
import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.sdk.viisights.HotspotPlot;
import com.branovex.testing.Looping;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * viisights data on the player's timeline: the asset's extra names the data beside the manifest;
 * the player screen lists its scenes as chapters and plots its hotspots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViisightsTimelineTest {

    /** Two named scenes and a hotspot from 1 s to 3 s of the 4 s stream. */
    private static final String DATA = "{"
            + "\"hotSpotCategories\":[{\"label\":\"Goal\",\"startTimeInSeconds\":1,\"endTimeInSeconds\":3,"
            + "\"id\":\"h1\",\"categoryType\":\"event\",\"name\":\"goal\",\"score\":0.9}],"
            + "\"Context\":{\"Scences\":["
            + "{\"startTimeInSecond\":2,\"endTimeInSecond\":4,\"contentClasses\":[{\"name\":\"PERSON\",\"score\":80,"
            + "\"attrbitues\":[{\"classType\":\"face\",\"name\":\"who\",\"value\":\"Kick-off\",\"score\":70}]}]},"
            + "{\"startTimeInSecond\":0,\"endTimeInSecond\":2,\"contentClasses\":[{\"name\":\"PERSON\",\"score\":90,"
            + "\"attrbitues\":[{\"classType\":\"face\",\"name\":\"who\",\"value\":\"Intro\",\"score\":60}]}]}"
            + "]}}";

    @Rule
    public final PlayerHost host = new PlayerHost();

    @Before
    public void setUp() throws Exception {
        // Runs after the rule's before has started the server, so the document is in place before
        // the activity asks for it.
        host.server.files.put("/offline/viisights/data.json", DATA.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void scenesAreChaptersAndHotspotsArePlotted() throws Exception {
        Asset asset = new Asset();
        asset.id = 31;
        asset.name = "Match";
        asset.codec = "H264";
        // The manifest lives under /offline/, so the relative URL viisights/data.json resolves to
        // the file put on the server in setUp.
        asset.manifest = host.server.url("/offline/manifest.mpd");
        asset.extra = "{\"tracks\":{\"viisights_scenes\":{\"url\":\"viisights/data.json\"},"
                + "\"viisights_hotspots\":{\"url\":\"viisights/data.json\"}}}";
        asset.save();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is built straight from the intent instead of through a launch, so no
        // startNext is needed.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                PlayerLauncher.createDefaultIntent(app, asset)).setup().get();
        PlayerController controller = player.getPlayerController().getPlayerController();
        Looping.playUntil("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // The chapters, in time order.
        View chapters = player.findViewById(R.id.chapters);
        Looping.runUntil("the chapters", () -> chapters.isShown() && Host.shownTexts(chapters).contains("Kick-off"));
        List<String> texts = Host.shownTexts(chapters);
        // In DATA the 2 s to 4 s scene (Kick-off) comes before the 0 s to 2 s scene (Intro), so
        // Intro appearing first shows the chapters are sorted by start time. The >= 0 check is
        // there because a missing Intro gives indexOf -1, which would pass the comparison on its
        // own.
        assertTrue(texts.toString(), texts.indexOf("Intro") < texts.indexOf("Kick-off") && texts.indexOf("Intro") >= 0);

        // The hotspot's box on the timeline: drawn over the middle of the plot, not at its start.
        HotspotPlot plot = player.findViewById(R.id.hotspots);
        assertTrue(plot.isShown());
        // The hotspot spans 1 s to 3 s of 4 s, which is 25 % to 75 % of the width. The samples at
        // 40 % and 60 % fall inside the box and those at 5 % and 95 % fall outside. The plot
        // counts as drawn when the two inside samples match, the two outside samples match, and
        // inside differs from outside.
        Looping.playUntil("the plot drawn", () -> {
            int[] at = pixels(plot, 0.05f, 0.4f, 0.6f, 0.95f);
            return at[1] == at[2] && at[0] == at[3] && at[1] != at[0];
        });
    }

    /** The colours of the drawn plot near its top, at the given fractions of its width. */
    private static int[] pixels(View view, float... fractions) {
        // Draws the view into a fresh bitmap of its own size, so the view must already have been
        // laid out with a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] colors = new int[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            // Row 12 is fixed. x is the width times the fraction, truncated to an int; for
            // example, 0.4 of 500 px gives column 200.
            colors[i] = bitmap.getPixel((int) (view.getWidth() * fractions[i]), 12);
        }
        return colors;
    }
}
