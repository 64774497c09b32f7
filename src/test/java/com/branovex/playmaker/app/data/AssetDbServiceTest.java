/*
 * Fetches an asset list over HTTP with Retrofit from a local stream server and saves each asset
 * through DBFlow, the way the CMS sync does. It then reads the rows back through the CmsService
 * binder. Saving the same list twice shows that a save updates rows keyed by id instead of adding
 * new ones. The test then checks the recently-played query, which depends on play counts and
 * lastPlayed times, and deletes one stream.
 */
package com.branovex.playmaker.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.branovex.testing.StreamServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class AssetDbServiceTest {
    /**
     * Asset 1 carries audio codecs and one subtitle track, asset 2 is live, and asset 3 sets
     * neither, so the fields it leaves out fall to their defaults.
     */
    private static final String ASSETS_JSON = "["
            + "{\"id\":1,\"name\":\"One\",\"codec\":\"H264\",\"audioCodecs\":[\"aac\"],"
            + "\"subtitleTracks\":[{\"src\":\"en.vtt\",\"language\":\"en\"}]},"
            + "{\"id\":2,\"name\":\"Two\",\"codec\":\"H264\",\"live\":true},"
            + "{\"id\":3,\"name\":\"Three\",\"codec\":\"H265\"}]";

    @Rule
    public final StreamServer server = new StreamServer();

    @Test
    public void fetchedAssetsAreSavedAndReadBackByTheStreamQueries() throws Exception {
        // Served under /api/, the base URL given to Retrofit below.
        server.put("/api/assets/", ASSETS_JSON);
        // DBFlow must be initialised before the first save or query.
        FlowManager.init(RuntimeEnvironment.getApplication());

        // Fetched and saved as the CMS sync does, twice: the second save updates the rows.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(server.url("/api/"))
                .addConverterFactory(GsonConverterFactory.create()).build();
        // execute() is synchronous; body() is null for a non-successful response, which would fail
        // at the loop below.
        List<Asset> assets = retrofit.create(AssetDbService.class).listAssets().execute().body();
        for (Asset asset : assets) {
            asset.save();
        }
        // The second pass saves the same ids again; the count of 3 below, not 6, shows it updated
        // rows.
        for (Asset asset : assets) {
            asset.save();
        }

        // The service is only built, never created, and its binder is used for the stream queries.
        CmsService.Local streams = Robolectric.buildService(CmsService.class).get().getBinder();
        assertEquals(3, streams.getCount());
        assertTrue(Asset.get(2).live);
        assertEquals(Collections.singletonList("aac"), Asset.get(1).audioCodecs);
        // The subtitle track comes back from the database as an Asset.SideloadedTrack.
        assertEquals("en", ((Asset.SideloadedTrack) Asset.get(1).subtitleTracks.get(0)).language);

        // Recently played: only played streams, the last played first.
        streams.incrementPlayCount(Asset.get(3));
        // The pause gives the two plays different lastPlayed times, so the order of the two played
        // streams is fixed.
        Thread.sleep(20);
        streams.incrementPlayCount(Asset.get(1));
        List<Asset> recent = streams.getRecentlyPlayedStreams();
        assertEquals(2, recent.size());
        // Asset 1 was played last, so it comes first and asset 3 comes second; asset 2, never
        // played, is left out.
        assertEquals(1, recent.get(0).id);
        assertEquals(3, recent.get(1).id);
        assertEquals(1, recent.get(1).playCount);
        assertTrue(recent.get(0).lastPlayed.after(recent.get(1).lastPlayed));

        streams.deleteStream(Asset.get(2));
        assertNull(Asset.get(2));
        // Of the three rows only 1 and 3 are left.
        assertEquals(2, streams.getStreams().size());
    }
}
