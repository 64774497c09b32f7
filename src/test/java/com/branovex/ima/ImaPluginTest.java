/*
 * Opens players through the PluginPlayback rule with no analytics choice and checks the ad starts
 * and ends that reach the controller's analytics listeners. Three tests play the local HLS content
 * with a VMAP tag: one with the tag's two ads, one with an empty VAST document and an unreachable
 * path, and one with the plug-in switched off. The DAI test seeks across an unplayed break and
 * checks that the break plays before the position reaches the target. It then reads the ad events
 * recorded on the last StreamManager. Each listener is attached right after open and before the
 * looper runs.
 */
package com.branovex.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branovex.android.PlayerSDK;
import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.testing.Looping;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.StreamManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IMA plug-in as the app registers and switches it on: client-side ads from a VMAP tag
 * served on this machine (a pre-roll and a mid-roll played around the content; an empty or
 * unreachable tag leaves the content alone), and a DAI stream whose ad break is played and
 * snapped back over. The ads reach the controller's analytics listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ImaPluginTest {

    /** The app registers every plug-in; no analytics plug-in is chosen. */
    @Rule
    public final PluginPlayback host = new PluginPlayback(0);

    @Test
    public void vmapPreRollAndMidRollPlayAroundTheContent() throws Exception {
        // The HLS content extras with the VMAP URL as their ads data.
        PlayerController controller = host.open(extrasWithTag(host.server.url("/vmap.xml")));
        List<String> adEvents = adEvents(controller);
        Looping.playUntil("the content's end", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);

        // Each ad of 2 s is reported with its id, position (0 pre-roll, 1 mid-roll) and duration.
        assertEquals(List.of("start pre-1 0 2000000", "end", "start mid-1 1 2000000", "end"), adEvents);
        // Ten seconds of content; the ads leave the reported content duration unchanged.
        assertEquals(10_000_000L, controller.getContentDurationUs());
        assertTrue(host.player.errors.toString(), host.player.errors.isEmpty());
    }

    @Test
    public void emptyOrUnreachableAdTagPlaysTheContent() throws Exception {
        // Serves a VAST document with no ads; the second path is never put on the server.
        host.server.put("/empty.xml", "<VAST version=\"3.0\"/>");
        // Both tags are played in one test; each open destroys the previous controller.
        for (String tag : List.of("/empty.xml", "/missing/vmap.xml")) {
            PlayerController controller = host.open(extrasWithTag(host.server.url(tag)));
            List<String> adEvents = adEvents(controller);
            Looping.playUntil(tag, () -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
            // Playback reaches Finished with no ad start or end reported for either tag.
            assertEquals(List.of(), adEvents);
        }
    }

    @Test
    public void imaSwitchedOffPlaysTheContentWithoutItsAds() throws Exception {
        // IMA off in the app's settings, switched as the launcher does after the plug-in's registration.
        PlayerSDK.getPlugin(ImaPlugin.class).setEnabled(false);
        PlayerController controller = host.open(extrasWithTag(host.server.url("/vmap.xml")));
        List<String> adEvents = adEvents(controller);
        Looping.playUntil("the content's end", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
        assertEquals(List.of(), adEvents);
    }

    @Test
    public void daiStreamPlaysItsAdBreakAndSnapsBack() throws Exception {
        // No content URL is given, only the DAI ads data with snapback set to true.
        PlayerController controller = host.open(host.extras(null, host.daiAdsData(true), null));
        List<String> adEvents = adEvents(controller);
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        assertEquals(10_000_000L, controller.getContentDurationUs());

        // The most recent AdsLoader, since this open is the latest.
        AdsLoader loader = AdsLoader.instances.get(AdsLoader.instances.size() - 1);
        // The stream manager of the first loaded result on that loader; its events are read at the
        // end.
        StreamManager manager = loader.loaded.get(0).getStreamManager();

        // A seek past the unplayed break (4 s to 6 s) plays the break first, then returns to the target.
        Looping.play(1000);
        // 8 s lies after the unplayed break from 4 s to 6 s, so the break plays first.
        controller.seekToAdjusted(8_000_000L);
        Looping.runUntil(() -> adEvents.contains("end"));
        // Group index 1, and the third field is TrackInfo.startTimeUs, 2_000_000 here.
        assertEquals(List.of("start ad-0 1 2000000", "end"), adEvents);
        // After the break, the position returns to the 8 s target.
        Looping.runUntil(() -> controller.getPositionUs() >= 8_000_000L);

        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
        List<AdEvent.AdEventType> types = new ArrayList<>();
        for (AdEvent event : manager.events) {
            types.add(event.getType());
        }
        // containsAll ignores order and any extra events.
        assertTrue(types.toString(), types.containsAll(List.of(AdEvent.AdEventType.AD_BREAK_STARTED,
                AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.AD_BREAK_ENDED)));
        assertTrue(host.player.errors.toString(), host.player.errors.isEmpty());
    }

    private android.os.Bundle extrasWithTag(String tag) {
        // HLS content with no ads data of its own, which withAdTag then sets to the tag.
        return PluginPlayback.withAdTag(host.extras(host.server.url("/hls/master.m3u8"), null, null), tag);
    }

    /** The ad starts ("start" id position duration) and ends the controller reports to its analytics listeners. */
    private static List<String> adEvents(PlayerController controller) {
        // Copy-on-write, so the test thread can read the list while listener calls add to it.
        List<String> adEvents = new CopyOnWriteArrayList<>();
        controller.getAnalyticsCallbacks().addListener(new PlaybackController.PlaybackListener() {
            @Override
            public void onAdBreakFinished() {
                adEvents.add("end");
            }

            @Override
            public void onAdBreakProgress(long position) {
            }

            @Override
            public void onAdBreakStarted(TrackInfo ad) {
                // Recorded as start, ad id, group index and startTimeUs.
                adEvents.add("start " + ad.id + " " + ad.groupIndex + " " + ad.startTimeUs);
            }
        });
        return adEvents;
    }
}
