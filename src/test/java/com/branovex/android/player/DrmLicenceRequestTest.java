package com.branovex.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.util.Base64;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.FileStorage;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.ShadowDeviceDrm;
import com.branovex.testing.StreamServer;
import com.branovex.testing.Streams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Widevine-protected DASH stream served from this machine (its manifest carries the PSSH) is
 * opened as the app opens it, behind the licence gate: the player builds the licence request from
 * the DRM configuration (DRMtoday or a plain licence server), posts it to the licence server of
 * this machine, which refuses it, and reports the SDK's licence error. The offline licence load and
 * removal of {@link DrmLicenseLoader} run to the same refusal. The device's DRM module is
 * {@link ShadowDeviceDrm}: it opens sessions and turns the init data (or, for a release, the
 * key set id) into the key request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = ShadowDeviceDrm.class)
public class DrmLicenceRequestTest {

    @Rule
    public final StreamServer stream = new StreamServer();
    private RecordingPlayer player;
    private final List<BranovexPlayerException> loaderErrors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkHost.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void drmTodayLicenceRequestIsRefusedAndReported() throws Exception {
        DrmTodayConfiguration configuration = new DrmTodayConfiguration.DrmTodayConfigurationBuilder(
                stream.url("/licence/"), "user-1", "session-1", "merchant-1", "asset-1", DrmScheme.Widevine)
                .setUserToken("token-1")
                .setVariantId("variant-1")
                .build();

        BranovexPlayerException error = openAndAwaitError(configuration);

        StreamServer.Request request = stream.licenceRequests().get(0);
        assertEquals("/licence/license-proxy-widevine/cenc/", request.uri.getPath());
        assertEquals("user-1", request.uri.getQueryParameter("userId"));
        assertEquals("session-1", request.uri.getQueryParameter("sessionId"));
        assertEquals("asset-1", request.uri.getQueryParameter("assetId"));
        assertEquals("variant-1", request.uri.getQueryParameter("variantId"));
        assertEquals("token-1", request.headers.getFirst("x-dt-auth-token"));
        JSONObject customData = new JSONObject(new String(
                Base64.decode(request.headers.getFirst("dt-custom-data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("merchant-1", customData.getString("merchant"));
        assertArrayEquals(Streams.PSSH, request.body);

        assertLicenceError(error);
    }

    @Test
    public void genericLicenceRequestIsRefusedAndReported() throws Exception {
        DrmConfiguration configuration = new DrmConfiguration(stream.url("/licence/generic"), true, DrmScheme.Widevine, null);

        BranovexPlayerException error = openAndAwaitError(configuration);

        StreamServer.Request request = stream.licenceRequests().get(0);
        assertEquals("/licence/generic", request.uri.getPath());
        assertEquals("application/octet-stream", request.headers.getFirst("Content-Type"));
        assertArrayEquals(Streams.PSSH, request.body);

        assertLicenceError(error);
    }

    @Test
    public void offlineLicenceLoadIsRefusedAndReported() throws Exception {
        // As a download asks for it: the licence server and the offline id the keys are kept under.
        DrmConfiguration configuration = new DrmConfiguration(stream.url("/licence/offline"), true, "asset-1");

        BranovexPlayerException error = runLoader(configuration, true);

        assertEquals(String.valueOf(error.getCause()), 1, stream.licenceRequests().size());
        assertEquals("/licence/offline", stream.licenceRequests().get(0).uri.getPath());
        assertArrayEquals(Streams.PSSH, stream.licenceRequests().get(0).body);
        assertLoaderError(error);
        assertNull(PlayerSDK.storage.get("asset-1"));
    }

    @Test
    public void offlineLicenceRemovalIsRefusedAndReported() throws Exception {
        // A licence stored by an earlier load.
        byte[] keySetId = {9, 8, 7, 6};
        PlayerSDK.storage.storeKey("asset-1", new DrmKeyStorage(keySetId));
        DrmConfiguration configuration = new DrmConfiguration(stream.url("/licence/offline"), true, "asset-1");

        BranovexPlayerException error = runLoader(configuration, false);

        assertEquals(String.valueOf(error.getCause()), 1, stream.licenceRequests().size());
        assertEquals("/licence/offline", stream.licenceRequests().get(0).uri.getPath());
        assertArrayEquals(keySetId, stream.licenceRequests().get(0).body);
        assertLoaderError(error);
        assertArrayEquals("the refused release keeps the licence", keySetId, PlayerSDK.storage.get("asset-1").keySetId);
    }

    @Test
    public void anUnreadableStoredLicenceLeavesTheOthersInPlace() throws Exception {
        // The first entry lacks its fields; the second is a licence stored as FileStorage writes it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "branovex_offline_keys.json");
        Files.write(file.toPath(), ("{\"broken\":{},\"asset-1\":{\"keySetId\":\"CQg=\",\"serverToLocalOffsetMs\":0,"
                + "\"keyValidUntilMs\":0,\"syncLocalTime\":0,\"syncElapsedTime\":0,\"flags\":0}}").getBytes(StandardCharsets.UTF_8));
        FileStorage storage = new FileStorage(RuntimeEnvironment.getApplication());

        storage.storeKey("asset-2", new DrmKeyStorage(new byte[] {7}));

        assertArrayEquals(new byte[] {9, 8}, storage.get("asset-1").keySetId);
        assertArrayEquals(new byte[] {7}, storage.get("asset-2").keySetId);
    }

    /** Opens the stream and waits for the error that ends playback. */
    private BranovexPlayerException openAndAwaitError(DrmConfiguration configuration) throws Exception {
        player = new RecordingPlayer();
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", stream.url("/drm/stream.mpd"));
        extras.putParcelable("INTENT_DRM_CONFIGURATION", configuration);
        player.controller.openBundle(extras);
        Looping.runUntil(() -> "errors " + player.errors, () -> player.fatalError() != null);
        // One request per DRM session: one for all tracks, or one each for video and audio.
        assertFalse(player.errors.toString(), stream.licenceRequests().isEmpty());
        return player.fatalError();
    }

    /** Loads or removes the offline licences of the stream and waits for the loader's outcome. */
    private BranovexPlayerException runLoader(DrmConfiguration configuration, boolean load) throws Exception {
        final List<String> outcomes = new CopyOnWriteArrayList<>();
        DrmLicenseLoader loader = new DrmLicenseLoader.DrmLicenseLoaderBuilder(RuntimeEnvironment.getApplication(),
                stream.url("/drm/stream.mpd"), configuration, new DrmLicenseLoader.LicenseLoaderListener() {
                    @Override
                    public void onLicenseLoaded() {
                        outcomes.add("loaded");
                    }

                    @Override
                    public void onLicenseError(BranovexPlayerException e) {
                        loaderErrors.add(e);
                        outcomes.add("error");
                    }

                    @Override
                    public void onLicenseRemoved() {
                        outcomes.add("removed");
                    }
                }).build();
        if (load) {
            loader.requestLoad();
        } else {
            loader.requestRemove();
        }
        Looping.runUntil("the loader's outcome", () -> !outcomes.isEmpty());
        assertEquals(List.of("error"), outcomes);
        return loaderErrors.get(0);
    }

    /** The player's licence error: severity 2, type 15, caused by the refusal. */
    private static void assertLicenceError(BranovexPlayerException error) {
        assertEquals(error.toString(), 2, error.getSeverity());
        assertEquals(error.toString(), 15, error.getType());
        assertNotNull(String.valueOf(error.getCause()), RecordingPlayer.findCause(error, DrmTodayException.class));
    }

    /** The loader's licence error: severity 2, type 19, caused by the refusal. */
    private static void assertLoaderError(BranovexPlayerException error) {
        assertEquals(error.toString(), 2, error.getSeverity());
        assertEquals(error.toString(), 19, error.getType());
        assertNotNull(String.valueOf(error.getCause()), RecordingPlayer.findCause(error, DrmTodayException.class));
    }
}
