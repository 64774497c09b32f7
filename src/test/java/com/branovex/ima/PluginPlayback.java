/*
 * A JUnit rule that sets up the SDK for the plug-in tests the way the app does. Before each test
 * it starts StreamServer and registers the ads and analytics plug-ins that are not yet registered.
 * It also stores the analytics choice and the IMA flag in default shared preferences, builds a
 * launcher intent so that the app's launcher applies them, and starts the SDK. Tests then build
 * intent extras with extras, withAdTag and daiAdsData and open them with open, which replaces the
 * last RecordingPlayer. The after step destroys that player and stops the server.
 */
package com.branovex.ima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.branovex.analytics.AnalyticsMeta;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.conviva.ConvivaPlugin;
import com.branovex.nielsen.NielsenPlugin;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;
import com.branovex.youbora.YouboraPlugin;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The host side of the plug-in tests, as a rule: the app's ads and analytics plug-ins registered
 * as the app registers them, the {@link StreamServer} (its DAI stream has an ad break from 4 s to
 * 6 s, its VMAP tag a pre-roll and a mid-roll at 5 s; it records the measurement pings), the SDK
 * started behind the licence gate, and a player opened from the extras the app puts into its
 * player intent.
 */
public final class PluginPlayback extends ExternalResource {

    /** Registers a plug-in as the app would before its start, with the server at hand. */
    public interface Registration {
        /**
         * Receives the server so that a registration can use its URLs.
         */
        void register(StreamServer server) throws Exception;
    }

    /**
     * A new server for each rule instance.
     */
    public final StreamServer server = new StreamServer();
    /**
     * Written as its decimal string under the analytics preference in before.
     */
    private final int analytics;
    /**
     * Called in before, after the four built-in plug-ins, so its plug-in is registered last.
     */
    private final Registration registration;
    /** The player of the last {@link #open}. */
    public RecordingPlayer player;

    /** With the analytics plug-in chosen in the app's settings: 0 none, 1 Youbora, 2 Conviva, 3 Nielsen. */
    public PluginPlayback(int analytics) {
        // The default registration does nothing.
        this(analytics, server -> { });
    }

    public PluginPlayback(int analytics, Registration registration) {
        this.analytics = analytics;
        this.registration = registration;
    }

    /**
     * Starts the server; registers the plug-ins the app registers (unless the app already did) and
     * then the given one; switches them as the app does and starts the SDK as the app does after
     * registering its plug-ins. The controller plug-ins that the Conviva and Nielsen plug-ins
     * register at an earlier start go first, so that this start registers them as the toggles now say.
     */
    @Override
    protected void before() throws Throwable {
        // The server starts first, so the registration can already use its URLs.
        server.start();
        // Each plug-in is registered only when getPlugin finds none, so repeated runs of the rule
        // in one process do not add it twice.
        if (PlayerSDK.getPlugin(ImaPlugin.class) == null) {
            PlayerSDK.registerPlugin(new ImaPlugin());
        }
        if (PlayerSDK.getPlugin(YouboraPlugin.class) == null) {
            PlayerSDK.registerPlugin(new YouboraPlugin("YOUR_YOUBORA_ACCOUNT_CODE"));
        }
        if (PlayerSDK.getPlugin(ConvivaPlugin.class) == null) {
            PlayerSDK.registerPlugin(new ConvivaPlugin("YOUR_CONVIVA_API_KEY"));
        }
        if (PlayerSDK.getPlugin(NielsenPlugin.class) == null) {
            PlayerSDK.registerPlugin(new NielsenPlugin("YOUR_NIELSEN_APP_ID", "PlayMaker App", "YOUR_NIELSEN_SFCODE"));
        }
        // The test's own registration runs after the built-in ones.
        registration.register(server);
        // The analytics plug-in chosen and IMA on in the app's settings, switched as the launcher does.
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the launcher intent built next sees the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefs_general_analytics_key), String.valueOf(analytics))
                .putBoolean(app.getString(R.string.prefs_playback_ima_key), true)
                .commit();
        // Built only for its side effect of switching the plug-ins; the intent is discarded.
        launcherIntent(null, "");
        // The factories are loaded by name, and a missing class throws ClassNotFoundException out
        // of before.
        SdkHost.unregister(Class.forName("com.branovex.conviva.ConvivaPluginFactory"),
                Class.forName("com.branovex.nielsen.NielsenPluginFactory"));
        // Started last, once the preferences are written and the old factories are removed.
        SdkHost.start(app);
    }

    @Override
    protected void after() {
        // Null when no open happened during the test.
        if (player != null) {
            player.destroy();
        }
        // Stopped after the player is destroyed.
        server.stop();
    }

    /** The analytics data as the app's launcher builds it for an asset, with the asset's id and title. */
    public static AnalyticsMeta analyticsMeta(String assetId, String title, String user) {
        // Set before the intent is built, so the launcher's analytics data is built with this
        // user.
        new AppPreferences(RuntimeEnvironment.getApplication()).setUsername(user);
        // The analytics data the launcher put under INTENT_ANALYTICS_DATA.
        AnalyticsMeta meta = launcherIntent(assetId, title).getParcelableExtra("INTENT_ANALYTICS_DATA");
        // The id and the name are set again on the returned object.
        meta.assetId = assetId;
        meta.assetName = title;
        return meta;
    }

    /**
     * The player intent the app's launcher builds for an asset with the settings as they stand;
     * building it switches the plug-ins as the launcher does.
     */
    private static Intent launcherIntent(String assetId, String title) {
        Asset asset = new Asset();
        asset.assetId = assetId;
        asset.name = title;
        return PlayerLauncher.buildIntent(RuntimeEnvironment.getApplication(), asset, null, null);
    }

    /** The ads data of the DAI stream: the video id resolves against the content source id. */
    public Bundle daiAdsData(boolean snapback) {
        Bundle b = new Bundle();
        // The video id master.m3u8 resolved against this URL gives /dai/master.m3u8 on the server.
        b.putString("CONTENT_SOURCE_ID_KEY", server.url("/dai/"));
        b.putString("VIDEO_ID_KEY", "master.m3u8");
        b.putString("API_KEY_KEY", "local-key");
        // No asset key and no fallback URL.
        b.putString("ASSET_KEY_KEY", null);
        b.putString("FALLBACK_URL_KEY", null);
        b.putBoolean("IS_LIVE_KEY", false);
        b.putBoolean("AD_SNAPBACK_KEY", snapback);
        return b;
    }

    /** Player intent extras for an HLS url, with optional ads data and analytics data. */
    public Bundle extras(String url, Bundle adsData, AnalyticsMeta meta) {
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", url);
        // The default content type; playDashWithAds sets 0 and openMissingFile sets 3 afterwards.
        extras.putInt("INTENT_CONTENT_TYPE", 1);
        extras.putLong("INTENT_POSITION_TO_PLAY", 0L);
        extras.putBoolean("INTENT_AUTO_PLAY", true);
        // Ads and analytics data are added only when given, so a null leaves the key absent.
        if (adsData != null) {
            extras.putBundle("INTENT_ADVERTS_DATA", adsData);
        }
        if (meta != null) {
            extras.putParcelable("INTENT_ANALYTICS_DATA", meta);
        }
        return extras;
    }

    /** The extras with the ad tag as the ads data. */
    public static Bundle withAdTag(Bundle extras, String tag) {
        // Replaces any ads data already in the extras with the tag config as a bundle.
        extras.putParcelable("INTENT_ADVERTS_DATA", new AdTagConfig(tag).toBundle());
        return extras;
    }

    /** Opens the DAI stream (a mid-roll from 4 s to 6 s) with the analytics data of asset-7 and runs until it plays. */
    public PlayerController playDaiStream() {
        // Snapback is false here, unlike in the DAI test of ImaPluginTest.
        return play(extras(server.url("/dai/master.m3u8"), daiAdsData(false),
                analyticsMeta("asset-7", "Local clip", "viewer-1")));
    }

    /**
     * Opens the DASH stream (12 s; video 1.5 Mbit/s and 600 kbit/s, audio 128 kbit/s) with the VMAP
     * ads (a pre-roll and a mid-roll at 5 s) and the analytics data of asset-7; runs until it plays.
     */
    public PlayerController playDashWithAds() {
        Bundle extras = extras(server.url("/dash/stream.mpd"), null, analyticsMeta("asset-7", "Local clip", "viewer-1"));
        // Overrides the 1 that extras set, for the DASH manifest.
        extras.putInt("INTENT_CONTENT_TYPE", 0);
        return play(withAdTag(extras, server.url("/vmap.xml")));
    }

    private PlayerController play(Bundle extras) {
        PlayerController controller = open(extras);
        // Waits for Playing before returning the controller.
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        return controller;
    }

    /** Plays through the mid-roll, pauses at 7 s of content, seeks to 8 s and plays on to the end. */
    public static void pauseAfterTheBreakSeekAndFinish(PlayerController controller) {
        // The content position reaching 7 s means the mid-roll at 5 s is behind it.
        Looping.playUntil("7 s of content", () -> controller.getPositionUs() >= 7_000_000L);
        controller.pausePlayback();
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        // startPlayback follows the seek directly, without waiting for the seek to settle.
        controller.seekTo(8_000_000L, true);
        controller.startPlayback();
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
    }

    /** Opens an MP4 file that cannot be loaded (not found), with the analytics data of asset-8. */
    public void openMissingFile() {
        Bundle missing = extras(server.url("/missing/movie.mp4"), null,
                analyticsMeta("asset-8", "Missing clip", "viewer-1"));
        // Overrides the 1 that extras set, for the MP4 file.
        missing.putInt("INTENT_CONTENT_TYPE", 3);
        open(missing);
    }

    /** A new player (the SDK's controller plug-ins attach to it) opening the given extras. */
    public PlayerController open(Bundle extras) {
        // Only the previous controller is destroyed here; the field then holds the new player,
        // which after destroys.
        if (player != null) {
            player.controller.destroy();
        }
        player = new RecordingPlayer();
        // The config is built from the whole extras bundle.
        player.controller.openPlayer(new MediaItemConfig.Builder(extras).build());
        return player.controller;
    }
}
