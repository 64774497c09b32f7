/*
 * Process-wide setup run once in Application.onCreate. It initialises DBFlow, installs a Storage
 * on PlayerSDK, and registers every plug-in with settings read from AppPreferences at that moment.
 * It then finally calls PlayerSDK.init.
 */
package com.branovex.playmaker.app;

import android.app.Application;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.Storage;
import com.branovex.conviva.ConvivaPlugin;
import com.branovex.debug.DebugPlugin;
import com.branovex.ima.ImaPlugin;
import com.branovex.nielsen.NielsenPlugin;
import com.branovex.okhttp.OkHttpPlugin;
import com.branovex.playmaker.app.downloads.DownloadNotificationProvider;
import com.branovex.sdk.downloader.DownloaderPlugin;
import com.branovex.sdk.oma.OmaPlugin;
import com.branovex.sdk.subtitles.SubtitlesPlugin;
import com.branovex.sdk.threesixty.VrPlugin;
import com.branovex.sdk.viisights.ViisightsDownloadResolver;
import com.branovex.thumbnail.ThumbnailPlugin;
import com.branovex.youbora.YouboraPlugin;
import com.raizlabs.android.dbflow.config.FlowManager;

import okhttp3.OkHttpClient;

/**
 * The demo app: opens the asset database, gives the SDK the app's licence key store, registers the
 * plug-ins that the player screens and settings switch on and off, then starts the SDK.
 */
public class PlayMakerApp extends Application {

    /**
     * The offline licence store handed to the SDK; the settings screen clears it.
     */
    public static Storage sdkStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        // DBFlow is initialised first, before any other startup step.
        FlowManager.init(this);

        // The same instance is kept in sdkStorage, so other screens can reach the store the SDK
        // uses.
        sdkStorage = new PlaybackView(this);
        PlayerSDK.storage = sdkStorage;

        // Plug-ins must be registered before init. PlayerLauncher turns subtitles, IMA and the
        // analytics plug-ins on and off per playback.
        AppPreferences preferences = new AppPreferences(this);
        // The downloader gets the app's notification provider for its download notifications.
        PlayerSDK.registerPlugin(new DownloaderPlugin(new DownloadNotificationProvider()));
        PlayerSDK.registerPlugin(new SubtitlesPlugin());
        PlayerSDK.registerPlugin(new ThumbnailPlugin(true));
        // Registered through the downloadable route, unlike the plug-ins around it.
        PlayerSDK.registerDownloadablePlugin(new ViisightsDownloadResolver());
        PlayerSDK.registerPlugin(new VrPlugin());
        PlayerSDK.registerPlugin(new OmaPlugin(false));
        PlayerSDK.registerPlugin(new ImaPlugin());
        PlayerSDK.registerPlugin(new YouboraPlugin("YOUR_YOUBORA_ACCOUNT_CODE"));
        PlayerSDK.registerPlugin(new ConvivaPlugin("YOUR_CONVIVA_API_KEY"));
        PlayerSDK.registerPlugin(new NielsenPlugin("YOUR_NIELSEN_APP_ID", "PlayMaker App", "YOUR_NIELSEN_SFCODE"));
        // The debug overlay config is built from the preferences as they stand at startup.
        PlayerSDK.registerPlugin(new DebugPlugin.DebugConfigBuilder()
                .setChartPosition(preferences.getOverlayPosition())
                .setOverlayEnabled(preferences.isDebugOverlay())
                .build());
        // The OkHttp plug-in is added only when the preference is on at startup; otherwise it is
        // not registered at all.
        if (preferences.isOkHttp()) {
            PlayerSDK.registerPlugin(new OkHttpPlugin(new OkHttpClient.Builder()));
        }

        // init runs last, after every registration above.
        PlayerSDK.init(this);
    }
}
