package com.branovex.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.branovex.android.analytics.AdsHandler;
import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.testing.Looping;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.StreamManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The IMA plug-in as the app registers and switches it on: client-side ads from a VAST tag
 * served on this machine, and a DAI stream whose ad break is played, reported to the controller's
 * ad listeners and snapped back over.
 */
@RunWith(RobolectricTestRunner.class)
public class ImaPluginTest {

    /** The app registers every plug-in; no analytics plug-in is chosen. */
    @Rule
    public final PluginPlayback host = new PluginPlayback(0);

    @Test
    public void vastTagAdsAreLoadedForTheContent() throws Exception {
        int loaders = AdsLoader.instances.size();
        PlayerController controller = host.open(extrasWithTag(host.server.url("/vast.xml")));
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        assertTrue(host.server.hits().toString(), host.server.hits().contains("GET /vast.xml"));
        AdsLoader loader = AdsLoader.instances.get(AdsLoader.instances.size() - 1);
        assertTrue(AdsLoader.instances.size() > loaders);
        assertEquals(1, loader.loaded.size());
        List<Ad> ads = loader.loaded.get(0).getAdsManager().getAds();
        assertEquals(1, ads.size());
        assertEquals("pre-1", ads.get(0).getAdId());
        assertEquals(10_000_000L, controller.getContentDurationUs());

        // The ad the source reports to analytics: a pre-roll of 5.5 s.
        TrackInfo ad = ((ImaAdsSource) adsHandler(controller)).getCurrentAdInfo();
        assertNotNull(ad);
        assertEquals(0, ad.groupIndex);
        assertEquals(5_500_000L, ad.startTimeUs);
        assertEquals("pre-1", ad.id);
        assertEquals("Local preroll", ad.label);
        assertTrue(host.player.errors.toString(), host.player.errors.isEmpty());
    }

    @Test
    public void daiStreamPlaysItsAdBreakAndSnapsBack() throws Exception {
        List<String> adEvents = new CopyOnWriteArrayList<>();
        List<TrackInfo> adsStarted = new CopyOnWriteArrayList<>();
        PlayerController controller = host.open(host.extras(null, host.daiAdsData(true), null));
        controller.getAnalyticsCallbacks().addListener(new PlaybackController.PlaybackListener() {
            @Override
            public void onStarted() {
                adEvents.add("end");
            }

            @Override
            public void onPositionChanged(long position) {
            }

            @Override
            public void onTrackChanged(TrackInfo trackInfo) {
                adEvents.add("start");
                adsStarted.add(trackInfo);
            }
        });
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        assertEquals(10_000_000L, controller.getContentDurationUs());

        AdsLoader loader = AdsLoader.instances.get(AdsLoader.instances.size() - 1);
        StreamManager manager = loader.loaded.get(0).getStreamManager();
        assertEquals(host.server.url("/dai/master.m3u8"), manager.getStreamUrl());
        List<CuePoint> cuePoints = manager.getCuePoints();
        assertEquals(1, cuePoints.size());
        assertEquals(4.0, cuePoints.get(0).getStartTime(), 0.001);
        assertEquals(6.0, cuePoints.get(0).getEndTime(), 0.001);

        // A seek past the unplayed break plays the break first, then returns to the target.
        Looping.play(1000);
        controller.seekToAdjusted(8_000_000L);
        Looping.runUntil(() -> adEvents.contains("end"));
        assertEquals(List.of("start", "end"), adEvents);
        TrackInfo ad = adsStarted.get(0);
        assertEquals(1, ad.groupIndex);
        assertEquals(2_000_000L, ad.startTimeUs);
        assertTrue(cuePoints.get(0).isPlayed());
        Looping.runUntil(() -> controller.getPositionUs() >= 8_000_000L);

        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
        List<AdEvent.AdEventType> types = new ArrayList<>();
        for (AdEvent event : manager.events) {
            types.add(event.getType());
        }
        assertTrue(types.toString(), types.containsAll(List.of(AdEvent.AdEventType.AD_BREAK_STARTED,
                AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.AD_BREAK_ENDED)));
        assertTrue(host.player.errors.toString(), host.player.errors.isEmpty());
    }

    private android.os.Bundle extrasWithTag(String tag) {
        android.os.Bundle extras = host.extras(host.server.url("/hls/master.m3u8"), null, null);
        extras.putParcelable("INTENT_ADVERTS_DATA", new AdTagConfig(tag).toBundle());
        return extras;
    }

    /** The ads handler the controller created from the ads data. */
    private static AdsHandler adsHandler(PlayerController controller) throws Exception {
        Field field = PlayerController.class.getDeclaredField("adController");
        field.setAccessible(true);
        return ((AtomicReference<AdsHandler>) field.get(controller)).get();
    }
}
