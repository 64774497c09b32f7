/*
 * Drives one ExoPlayer playback at a time. openPlayer checks and stores a MediaItemConfig, then
 * prepareBackend picks a RendererFactory plugin and starts an OpenTask. That task waits for SDK
 * initialisation, and initializePlayer then builds the PlaybackEngine, renderers and player and
 * either prepares the media source or hands it to an ad controller. Player callbacks go through
 * ExoPlayerEventListener into a checked PlaybackState machine, error mapping and ad tracking, and
 * are broadcast through eventDispatcher. Play, pause and seek go through the current PlaybackMode,
 * which switches between normal, seek-stepping and speed trickplay. A one-permit semaphore orders
 * opening, initialisation and release, and playback state can be saved to a Bundle and reopened,
 * which display and HDMI recovery rely on.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.MediaCodec;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.LicenseLoader;
import com.branovex.analytics.AnalyticsMeta;
import com.branovex.analytics.AnalyticsPlugin;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.tracing.Tracer;
import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.PluginBase;
import com.branovex.android.analytics.AdsHandler;
import com.branovex.android.analytics.AdsHandlerRegistry;
import com.branovex.android.analytics.MetadataProvider;
import com.branovex.android.analytics.ParcelableBundle;
import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.android.datasource.DownloadInfo;
import com.branovex.android.drm.DrmCallback;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.ExtendedDrmSessionManager;
import com.branovex.android.drm.LicenseConfig;
import com.branovex.android.drm.ProvisionHelper;
import com.branovex.android.network.PlayerDataSourceFactory;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.network.HttpRequest;
import com.branovex.android.network.ModifyingDataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.selection.TrackListener;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.TrackDescriptor;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.android.player.track.TrackCatalog;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.android.subtitles.SubtitleViewRenderer;
import com.branovex.android.subtitles.SubtitlesRendererHandle;
import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.android.util.SecurityFlagUtils;
import com.branovex.utils.CodecRegistry;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.AudioFocusManagerProxy;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoConfiguration;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ManifestFallbackException;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The PlayerController can be used to control the flow of
 * a playback, request specific playback features and track
 * the current playback state.
 */
public class PlayerController {
    private static final String TAG = "PlayerController";
    /**
     * Bundle key under which saveState writes the looping flag.
     */
    private static final String INTENT_ENABLE_LOOPING = "INTENT_ENABLE_LOOPING";
    /**
     * Address of the licence registration (RegistrationThread). A setting, so that tests can
     * point it at a server on their own machine.
     */
    public static String registrationUrl = "https://downloads.acme.example/r/register/";
    /**
     * Created lazily by getMediaCodecSelector and cleared in destroy; initializePlayer passes it
     * the config's preferred decoders and decoder filter mode.
     */
    private PreferredDecoderSelector mediaCodecSelector;
    private Bundle savedDisplayState;
    /**
     * When true, buildCurrentConfig writes -1 instead of the configured group and track index for
     * any kind of track that has no current selection; openPlayer resets it to false.
     */
    boolean trackSelectionDisabled;
    private boolean videoRenderersDisabled;
    private boolean analyticsDisabled;
    /**
     * Set when a restarting seek is reported to analytics; the next transition into Playing or
     * Pausing calls start on the session and clears the flag.
     */
    private boolean pendingAnalyticsResume;
    /**
     * True from the moment a playing ad reports STATE_ENDED until the player reaches ENDED or IDLE
     * in content; while set, player state changes are not passed to setPlaybackState. Play, pause
     * and seek commands clear it.
     */
    private boolean adTransition;
    private boolean adSeekDone;
    /**
     * Holds three values: null means no explicit play or pause since the last release, so
     * isAutoPlayEnabled falls back to the config's autoPlay flag.
     */
    private Boolean playRequested;
    private boolean trickplayEnabled;
    /**
     * Together with pendingRestoreState, marks a playback that was torn down after a decrypt error
     * while HDMI was connected; updateConnectionState reopens it from the saved bundle on the next
     * connect report.
     */
    private boolean pendingHdmiRestore;
    private Bundle pendingRestoreState;
    private AnalyticsMeta analyticsMeta;
    private SubtitleStyle subtitleStyle;
    private SubtitlesRendererHandle subtitleOutput;
    VideoTrack videoTrack;
    AudioTrack selectedAudioTrack;
    private RequestParamsInjector requestParamsInjector;
    /**
     * Audio track set aside while audio renderers are disabled by muted trickplay or while normal
     * playback is detached; buildCurrentConfig prefers it over selectedAudioTrack, and
     * NormalPlayback.attach re-enables audio while it is set.
     */
    private AudioTrack pendingAudioTrack;
    protected MediaSource mediaSource;
    SubtitleTrack selectedSubtitle;
    private boolean seeking;
    private DisplayHelper.MediaRouteCallback displayReceiver;
    private boolean looping;
    /**
     * Task of the open in progress; releaseResources marks it cancelled so that a late
     * onPostExecute does not build a player for a released playback.
     */
    OpenTask openTask;
    private TrackSelectionParams fallbackVideoSize;
    private PlayerView playerView;
    private List<TrackListener> pendingTrackFilters;
    private Surface pendingSurface;
    private SourceErrorFactory fallbackResolver;
    private ConfigTransformer configUpdater;
    private Surface playerSurface;
    private AudioFocusManagerProxy audioFocusManager;
    private final ExoPlayerEventListener playerListener = new ExoPlayerEventListener();
    PlaybackState playbackState = PlaybackState.Idle;
    /**
     * Filter value that isHdContentAllowed hands to SecurityFlagUtils together with the DRM
     * configuration; it is written to saved bundles and read back by openBundle.
     */
    private int hdContentFilter = PlayerSDK.defaultHdContentFilter;
    private float volume = 1f;
    private int secondaryDisplayMode = 1;
    /**
     * 0 opens the analytics session in prepareBackend, or at once when a seek happens while
     * playing; 1 defers it to the next play command. Taken from the config's analyticsStartMode
     * and saved with the state.
     */
    private int pendingStartMode = 0;
    private ConnectionState connectionState = ConnectionState.Unknown;
    private float playbackSpeed = 1f;
    /**
     * Speed chosen by live-edge catchup, kept apart from playbackSpeed so that onLiveEdgeTick
     * knows whether it sped up playback itself; 1 means no catchup is active.
     */
    private float catchupSpeed = 1f;
    /**
     * Index of the period last reported to timeline listeners, or -1 when none was; compared on
     * each position discontinuity to detect a period change.
     */
    private int lastPeriodIndex = -1;
    /**
     * Final instance whose contents setBufferConfig overwrites, so references returned by
     * getBufferConfig keep seeing the current values.
     */
    private final BufferConfiguration bufferConfig = new BufferConfiguration();
    /**
     * Follows the same copy-in rule through setLiveConfig, so getLiveConfig always returns this
     * one object.
     */
    private final LiveConfiguration liveConfig = new LiveConfiguration();
    private NetworkConfiguration playbackInfo = PlayerUtils.dataSourceHelper;
    private PlaybackConfig trickplayConfig = new PlaybackConfig();
    private final Runnable positionPoller = new UpdateRunnable(this);
    /**
     * Prevents repeated timeline changes from posting catchupChecker more than once;
     * releaseResources clears it.
     */
    private boolean catchupRunning = false;
    private final Runnable catchupChecker = new PlayerRunnable(this);
    private TrackSelectionParams videoSize = PlayerSDK.defaultRenderMode;
    private BroadcastReceiver hdmiReceiver = new HdmiAudioPlugReceiver(this);
    private final Context appContext;
    private final Handler mainHandler;
    /**
     * One permit shared by openPlayer, prepareBackend, OpenTask.onPostExecute and
     * releaseResources. openPlayer takes it and prepareBackend gives it back, onPostExecute holds
     * it while the player is built, and a release waits for it, so a release cannot run in the
     * middle of player creation.
     */
    private final Semaphore lock;
    protected final PlayerListeners eventDispatcher;
    /**
     * Track selection engine of the current player; null before initialisation and after release,
     * and the track, quality and renderer setters do nothing while it is null.
     */
    private AtomicReference<PlaybackEngine> rendererSink;
    /**
     * Renderers of the current player in the order the plugin returned them; applyRendererFilter
     * disables renderers by their index in this list.
     */
    private List<Renderer> renderers;
    TrackCatalog trackSelection;
    private AtomicReference<HeaderDataSourceFactory> dataProvider;
    private AtomicReference<AdsHandler> adController;
    private AtomicReference<DashCallbackListener> dashRequestModifier;
    private AtomicReference<AnalyticsPlugin> analyticsSession;
    private final AtomicReference<BufferControl> loadControl;
    private final AtomicReference<AbrConfiguration> abrConfig;
    AtomicReference<ExoPlayer> exoPlayer;
    protected AtomicReference<MediaItemConfig> playerConfig;
    /**
     * DRM session managers registered for the current playback; releaseResources closes each one
     * and clears the list.
     */
    protected final List<ExtendedDrmSessionManager> drmSessions;
    /**
     * View components created in the constructor by the SDK factories; they receive the configure,
     * restore, ready and destroy calls.
     */
    private final List<PlayerViewFactory.PlayerViewListener> components;
    /**
     * Copy-on-write lists, so a modifier can be added or removed while other code iterates over
     * the list.
     */
    private final List<RequestModifier> requestModifiers;
    private final List<ResponseModifier> responseModifiers;
    private final AnalyticsCallbacks analyticsCallbacks;
    private final AdProgressTracker adProgressTracker;
    private final AnalyticsHolder analyticsHolder;
    private SparseArray<View> views;
    /**
     * Strategy that play, pause and seek go through; updateTrickplayMode replaces it and
     * openPlayer resets it to NormalPlayback.
     */
    private PlaybackMode playbackMode;
    private final BandwidthMeterWrapper bandwidthMeter;

    /**
     * Creates a new controller that can be bound to a {@link PlayerView}.
     *
     * @param context the context for creating various callback handlers.
     */
    public PlayerController(Context context) {
        // Only the application context is kept, so the controller does not hold on to the
        // component that created it.
        appContext = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        lock = new Semaphore(1);
        eventDispatcher = new PlayerListeners(mainHandler);
        rendererSink = new AtomicReference<>();
        renderers = new ArrayList<>();
        trackSelection = new TrackCatalog();
        this.dataProvider = new AtomicReference<>();
        adController = new AtomicReference<>();
        this.dashRequestModifier = new AtomicReference<>();
        this.analyticsSession = new AtomicReference<>();
        loadControl = new AtomicReference<>();
        abrConfig = new AtomicReference<>();
        exoPlayer = new AtomicReference<>();
        playerConfig = new AtomicReference<>();
        secondaryDisplayMode = PlayerSDK.DEFAULT_SECONDARY_DISPLAY;
        drmSessions = new ArrayList<>();
        components = new ArrayList<>();
        requestModifiers = new CopyOnWriteArrayList<>();
        responseModifiers = new CopyOnWriteArrayList<>();
        analyticsCallbacks = new AnalyticsCallbacks();
        adProgressTracker = new AdProgressTracker();
        analyticsHolder = new AnalyticsHolder();
        views = new SparseArray<>();
        playbackMode = new NormalPlayback();
        bandwidthMeter = new BandwidthMeterWrapper(mainHandler);

        // Components are created in the order they are returned by the SDK
        for (PlayerViewFactory factory : PlayerSDK.getPlayerControllerPlugins()) {
            // A factory that throws or returns null is logged and skipped, so one broken plugin
            // does not stop the controller from being created.
            try {
                PlayerViewFactory.PlayerViewListener component = factory.createViewComponent(this);
                if (component == null) {
                    Logger.debug(TAG, "Component is null: " + factory.getClass().getSimpleName());
                    continue;
                }
                components.add(component);
            } catch (Exception e) {
                Logger.error(TAG, "Error while creating player controller component for " + factory.getClass() + ": " + e.getMessage(), e);
            }
        }

        // The receiver stays registered until destroy unregisters it.
        registerHdmiReceiver();
    }

    /**
     * Re-enables the audio renderers when a track was set aside by muting or by a mode switch;
     * without an engine there is nothing to re-enable, and the pending track is kept for a later
     * call.
     */
    private void applyPendingAudioTrack() {
        PlaybackEngine renderer = rendererSink.get();
        if (renderer == null) {
            return;
        }

        if (pendingAudioTrack != null) {
            applyRendererFilter(renderer, renderers, C.TRACK_TYPE_AUDIO, true);
            pendingAudioTrack = null;
        }
    }

    /**
     * Listens for HDMI audio plug broadcasts on API level 21 and above; the state starts as
     * Unknown so that the first report only records the initial connection.
     */
    private void registerHdmiReceiver() {
        connectionState = ConnectionState.Unknown;
        if (Build.VERSION.SDK_INT >= 21) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.action.HDMI_AUDIO_PLUG");
            appContext.registerReceiver(hdmiReceiver, filter);
        }
    }

    /**
     * Picks the PlaybackMode for the current trickplay settings: SEEK gives SeekTrickplay, DECODER
     * gives SpeedTrickplay, any other mode keeps the current one, and disabled trickplay returns
     * to NormalPlayback. A mode that already has the right class is kept, not rebuilt.
     */
    private void updateTrickplayMode() {
        PlaybackMode newMode = null;
        if (trickplayEnabled) {
            switch (trickplayConfig.mode) {
                case SEEK: {
                    if (!(playbackMode instanceof SeekTrickplay)) {
                        newMode = new SeekTrickplay(playbackMode);
                    }
                    break;
                }
                case DECODER: {
                    if (!(playbackMode instanceof SpeedTrickplay)) {
                        newMode = new SpeedTrickplay(playbackMode);
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            if (!(playbackMode instanceof NormalPlayback)) {
                newMode = new NormalPlayback();
            }
        }

        // The old mode detaches before the new one attaches. For example, SeekTrickplay stops its
        // seek loop and resumes real playback before NormalPlayback brings back a pending audio
        // track.
        if (newMode != null) {
            playbackMode.detach(this);
            playbackMode = newMode;
            playbackMode.attach(this);
        }

        // The engine gets the trickplay config while trickplay is on, and null otherwise.
        PlaybackEngine renderer = rendererSink.get();
        if (renderer != null) {
            renderer.setPlaybackState(trickplayEnabled ? trickplayConfig : null);
        }

        // Called even when the mode did not change, so a new speed or mute flag reaches the active
        // mode.
        playbackMode.applyTrickplay(trickplayConfig);
    }

    /**
     * Group index to save for one kind of track: a live selection wins; with none, -1 when track
     * selection is disabled, otherwise the configured index.
     */
    private int resolveTrackGroup(BaseTrack track, int currentGroupIndex) {
        if (track != null) {
            return track.getGroupIndex();
        }

        return trackSelectionDisabled ? -1 : currentGroupIndex;
    }

    // Entry points for the helper classes of this package
    static void dispatchPosition(PlayerController controller, PlaybackState state) {
        controller.reportPosition(state);
    }

    static void dispatchTrackCatalog(PlayerController controller, TrackCatalog catalog) {
        controller.replaceTrackSelection(catalog);
    }

    static void dispatchError(PlayerController controller, BranovexPlayerException e) {
        controller.reportError(e);
    }

    static void dispatchConnectionState(PlayerController controller, int state) {
        controller.updateConnectionState(state);
    }

    /**
     * Registers the playback with a licensing endpoint from a background thread and turns a
     * rejection into a player error on the main handler. All request values are captured in the
     * constructor, when playback first moves from Preparing to Buffering, so run only reads them.
     */
    final class RegistrationThread extends Thread {
        private final String assetId;
        private final String sessionId;
        private final String userId;
        private final boolean live;
        private final int contentType;
        final PlayerController owner;
        private final DrmConfiguration drmConfig;

        /**
         * A non-empty user id in the item config overrides the one in a DrmTodayConfiguration;
         * asset and session ids come only from such a configuration and are empty otherwise.
         */
        private RegistrationThread(PlayerController owner, MediaItemConfig config) {
            DrmConfiguration drmConfig = config.drmConfiguration;
            String userId = "";
            if (drmConfig != null && drmConfig instanceof DrmTodayConfiguration) {
                DrmTodayConfiguration dtConfig = (DrmTodayConfiguration) drmConfig;
                userId = dtConfig.userId;
                this.assetId = dtConfig.assetId;
                this.sessionId = dtConfig.sessionId;
            } else {
                this.assetId = "";
                this.sessionId = "";
            }
            this.userId = config.userId != null && config.userId.length() > 0 ? config.userId : userId;
            // Decided at construction: a duration that is unknown (-1) or zero at that moment is
            // reported as live.
            this.live = owner.getContentDurationUs() <= 0L;
            this.contentType = config.contentType;
            this.owner = owner;
            this.drmConfig = drmConfig;
        }

        /**
         * Maps the numeric content type to the header value: 0 is dash, 1 hls, 2 ss, 3 mp4, and
         * any other value gives an empty string.
         */
        private String contentTypeName(int type) {
            switch (type) {
                case 0:
                    return "dash";
                case 1:
                    return "hls";
                case 2:
                    return "ss";
                case 3:
                    return "mp4";
                default:
                    return "";
            }
        }

        /**
         * Short CDM name for the scheme DrmHelper picks as best; empty without DRM or for a scheme
         * not listed here.
         */
        private String drmCdmName(DrmConfiguration dc) {
            if (dc != null) {
                switch (DrmHelper.selectBestScheme(dc.drmScheme)) {
                    case Widevine:
                        return "wv";
                    case Oma:
                        return "oma";
                    case Playready:
                        return "pr";
                    default:
                        break;
                }
            }

            return "";
        }

        /**
         * Posted so that the error is reported on the controller's main handler and not on this
         * background thread.
         */
        private void reportRegistrationError(int code, String msg) {
            owner.getMainHandler().post(new ErrorReportTask(this, code, msg));
        }

        /**
         * True only when the licence data is a three-part token whose decoded middle part is JSON
         * with an ilv value of true; any decoding or parsing failure is logged and counts as
         * false.
         */
        private boolean hasIlvLicense(byte[] license) {
            boolean hasLicense = false;

            try {
                Charset charSet = Charset.forName("UTF-8");
                String[] licenseJwtParts = new String(license, charSet).split("\\.");

                if (licenseJwtParts.length == 3) {
                    // The license is a JSON web token, read the flag from its payload
                    byte[] jwtPayload = Base64.decode(licenseJwtParts[1], Base64.DEFAULT);
                    String jwtDecoded = new String(jwtPayload, charSet);
                    JSONObject rawObj = new JSONObject(jwtDecoded);
                    if (rawObj.has("ilv")) {
                        hasLicense = rawObj.getBoolean("ilv");
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error reading ILV : " + e.getMessage());
            }

            return hasLicense;
        }

        /**
         * Returns "true" when the licence URL of the DRM config has an entry in the SDK licence
         * configuration, otherwise "false".
         */
        private String offlineAllowed(DrmConfiguration dc) {
            if (dc != null && dc.licenseUrl != null && PlayerController.getLicenseConfig() != null
                    && PlayerController.getLicenseConfig().findConfig(dc.licenseUrl) != null) {
                return "true";
            }

            return "false";
        }

        /**
         * Maps the configured DRM security level to L1, L2 or L3, and anything else to an empty
         * string.
         */
        private String securityLevel(DrmConfiguration dc) {
            if (dc != null) {
                switch (dc.getSecurityLevel()) {
                    case SECURE_MEDIA_PATH:
                        return "L1";
                    case ROOT_OF_TRUST:
                        return "L2";
                    case SOFTWARE:
                        return "L3";
                    default:
                        break;
                }
            }
            return "";
        }

        /**
         * Returns "drmtoday" for a DrmTodayConfiguration, "custom" for any other DRM config and
         * "no" without one.
         */
        private String drmType(DrmConfiguration dc) {
            if (dc != null) {
                if (dc instanceof DrmTodayConfiguration) {
                    return "drmtoday";
                }
                return "custom";
            }

            return "no";
        }

        /**
         * Loads the key, sends one GET request with device, SDK, plugin and DRM details as
         * headers, then reads the status and body. A network exception ends the thread without a
         * report; only a rejected registration without an ilv licence is reported.
         */
        @Override
        public void run() {
            LicenseLoader loader = PlayerSDK.licenseLoader;
            // Error code for missing or rejected licence data; the 412 case below switches it to
            // 29.
            int code = 23;
            if (loader == null) {
                reportRegistrationError(23, "Unable to access License Loader (PlayerSDK.licenseLoader is null)");
                return;
            }

            int result = 0;
            // Starts empty, so a failed load still leaves a byte array for the key header and the
            // ilv check.
            byte[] data = new byte[0];
            try {
                data = loader.getLicenseData();
            } catch (Exception ex) {
                Logger.error(TAG, "Failed to load license data: " + ex.getMessage(), ex);
                reportRegistrationError(23, "Failed to load license data: " + ex.getMessage());
            }

            String message = null;
            InputStream in = null;
            HttpURLConnection connection = null;
            try {
                ContentResolver resolver = appContext.getContentResolver();
                if (resolver == null) {
                    Logger.warn(TAG, "Skipping registration, no content resolver");
                    return;
                }

                // Sorted set, so the header lists each plugin name once and in a stable order;
                // spaces become underscores and names are lower-cased, so "Ad Plugin" becomes
                // "ad_plugin".
                Set<String> plugins = new TreeSet<>();
                for (PluginBase plugin : PlayerSDK.getPlugins()) {
                    if (plugin.getName() != null) {
                        plugins.add(plugin.getName().replaceAll(" ", "_").toLowerCase());
                    }
                }
                String pluginHeader = StringFormatter.join(plugins, " ");
                // Tags this thread's socket traffic with the thread's own id when it has no tag
                // yet; an id that does not fit in an int leaves the thread untagged.
                if (TrafficStats.getThreadStatsTag() < 0) {
                    long threadId = Thread.currentThread().getId();
                    if (threadId < Integer.MAX_VALUE) {
                        TrafficStats.setThreadStatsTag((int) threadId);
                    }
                }

                String deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);

                connection = (HttpURLConnection) new URL(registrationUrl).openConnection();
                // 5 s to connect and 20 s to read, so a slow endpoint only delays this background
                // thread.
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(20 * 1000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("CL-KEY", new String(data));
                connection.setRequestProperty("CL-SDK-VERSION", PlayerSDK.getVersion());
                connection.setRequestProperty("CL-USER-ID", userId);
                connection.setRequestProperty("CL-ASSET-ID", assetId);
                connection.setRequestProperty("CL-SESSION-ID", sessionId);
                connection.setRequestProperty("CL-PLAYBACK-TYPE", live ? "live" : "vod");
                connection.setRequestProperty("CL-CONTENT-TYPE", contentTypeName(contentType));
                connection.setRequestProperty("CL-DEVICE-ID", deviceId);
                connection.setRequestProperty("CL-DEVICE-BRAND", Build.MANUFACTURER);
                connection.setRequestProperty("CL-DEVICE-MODEL", Build.MODEL);
                connection.setRequestProperty("CL-OS-FAMILY", "Android");
                connection.setRequestProperty("CL-OS-VERSION", Integer.toString(Build.VERSION.SDK_INT));
                connection.setRequestProperty("CL-PLUGINS", pluginHeader);
                connection.setRequestProperty("CL-DRM", drmType(drmConfig));
                connection.setRequestProperty("CL-DRM-CDM", drmCdmName(drmConfig));
                connection.setRequestProperty("CL-DRM-SEC-LEVEL", securityLevel(drmConfig));
                connection.setRequestProperty("CL-DRM-OFFLINE", offlineAllowed(drmConfig));
                connection.connect();
                result = connection.getResponseCode();
                // Status codes from 400 up carry their body in the error stream; reading it keeps
                // the server's message for the error text.
                if (result >= 400) {
                    in = connection.getErrorStream();
                } else {
                    in = connection.getInputStream();
                }
                message = IoUtil.readString(in);
            } catch (FileNotFoundException ex) {
                // If the exception came before any status was read, the registration counts as a
                // 404.
                if (result == 0) {
                    result = 404;
                }
            } catch (Exception ex) {
                // Any other failure, a timeout included, drops the registration without reporting
                // an error.
                Logger.debug(TAG, "Error while registering view: " + ex.getMessage(), ex);
                return;
            } finally {
                if (in != null) {
                    IoUtil.closeQuietly(in);
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A licence token with ilv=true suppresses every registration error. Otherwise 403 and
            // 404 report code 23, 412 reports code 29, and any other status, success included,
            // reports nothing. Example: status 403 with body X gives code 23 and a message that
            // ends in X.
            if (!hasIlvLicense(data)) {
                String errorMessage;
                if (result != 403 && result != 404) {
                    if (result != 412) {
                        return;
                    }
                    code = 29;
                    errorMessage = "UserID is required for playback";
                } else {
                    errorMessage = result == 404 ? "Acme Player License invalid!"
                            : "Acme Player License invalid: " + message;
                }
                reportRegistrationError(code, errorMessage);
            }
        }
    }

    /**
     * Looping restarts from 0 without the restart flag, so analytics does not see a new seek.
     */
    private void handleFinished(PlaybackState state) {
        if (state == PlaybackState.Finished && isLooping()) {
            seekTo(0L, false);
        }
    }

    /**
     * Thumbnail tracks flagged as precise are carried into the new catalog; every other track
     * comes only from the new catalog.
     */
    private void replaceTrackSelection(TrackCatalog newSelection) {
        // Keep sideloaded thumbnail tracks
        for (ThumbnailTrack track : this.trackSelection.getThumbnailTracks()) {
            if (track.isPrecise()) {
                newSelection.addThumbnailTrack(track);
            }
        }

        this.trackSelection = newSelection;
    }

    /**
     * Group -2 means select by language. A positive group pins that group and the configured track
     * index, -1 removes any override, and any other value, 0 included, leaves the engine
     * unchanged. Example: group 3 with track 1 sets the override (3, 1).
     */
    private void applyAudioSelection(PlaybackEngine renderer, MediaItemConfig config) {
        int audioGroup = config.audioGroupIndex;
        if (audioGroup != -2) {
            if (audioGroup > 0) {
                renderer.setAudioFormatOverride(new IntPair(audioGroup, config.audioTrackIndex));
            } else if (audioGroup == -1) {
                renderer.setAudioFormatOverride((IntPair) null);
            }
        } else {
            renderer.setPreferredAudioLanguage(config.audioLanguage);
        }
    }

    /**
     * Only a PreferredDecoderSelector receives the decoder list and filter mode, while the engine
     * gets the decoder list in every case.
     */
    private void applyCodecSelector(PlaybackEngine renderer, MediaCodecSelector selector, MediaItemConfig config) {
        if (selector instanceof PreferredDecoderSelector) {
            PreferredDecoderSelector decoderSelector = (PreferredDecoderSelector) selector;
            decoderSelector.setPreferredDecoders(config.preferredDecoders);
            decoderSelector.setFilterMode(config.decoderFilterMode);
        }

        renderer.setPreferredDecoders(config.preferredDecoders);
    }

    /**
     * Builds the indices of all renderers of one track type, passes the current catalog as forced
     * selection, then replaces the engine's disabled list; enabling passes null. Because the list
     * replaces the earlier one, enabling clears disabled renderers of every type. Example:
     * renderers [video, audio, text] with audio disabled give [1].
     */
    private void applyRendererFilter(PlaybackEngine playbackEngine, List<Renderer> renderers, int trackType, boolean enable) {
        List<Integer> blackList = null;
        if (!enable) {
            blackList = new ArrayList<>();
            for (int i = 0; i < renderers.size(); i++) {
                if (renderers.get(i).getTrackType() == trackType) {
                    blackList.add(i);
                }
            }
        }
        playbackEngine.setForcedSelection(trackSelection);
        playbackEngine.setDisabledRenderers(blackList);
    }

    private void applyHdContentFilter(PlaybackEngine renderer, boolean hdAllowed) {
        renderer.setResolutionLimitEnabled(hdAllowed);
    }

    /**
     * Fatal listeners hear first, then the player is released, and regular error listeners are
     * told only after the release.
     */
    private void reportError(BranovexPlayerException e) {
        eventDispatcher.notifyFatalError(e);
        releasePlayer();
        eventDispatcher.notifyError(e);
    }

    private void handleParserError(ParserException e, Throwable cause) {
        reportError(new BranovexPlayerException(2, 30, "An error occurred while parsing the Manifest", cause, null));
    }

    /**
     * Searches the DRM error's causes: an expired key becomes error 18 through handleKeysExpired,
     * a provisioning failure error 32, and anything else error 25.
     */
    private void handleDrmError(DrmSession.DrmSessionException drmError, Throwable cause) {
        // Search for the causal exception
        KeysExpiredException expiredException = findCause(drmError.getCause(), KeysExpiredException.class);
        if (expiredException != null) {
            handleKeysExpired(expiredException, expiredException);
            return;
        }
        ProvisionHelper.ProvisionException pe = findCause(drmError.getCause(), ProvisionHelper.ProvisionException.class);
        reportError(pe != null
                ? new BranovexPlayerException(2, 32, "Error during provisioning: " + pe.getMessage(), pe, null)
                : new BranovexPlayerException(2, 25, "An error occurred during license acquisition", cause, null));
    }

    private void handleLicenseError(DrmTodayException e, Throwable cause) {
        reportError(new BranovexPlayerException(2, 15, "An error occurred during license acquisition", cause, null));
    }

    private void handleKeysExpired(KeysExpiredException e, Throwable cause) {
        reportError(new BranovexPlayerException(2, 18, "The current license key expired", cause, null));
    }

    private void handleBehindLiveWindow(BehindLiveWindowException e, Throwable cause) {
        reportError(new BranovexPlayerException(2, 22, "Playback position behind live window", e.getCause(), null));
    }

    /**
     * Parsing and restart fallbacks with a known manifest URL ask the fallback resolver for a new
     * config, built from the current state. A non-null answer restarts playback with it; anything
     * else reports error 7.
     */
    private void handleManifestFallback(ManifestFallbackException exception, Throwable cause) {
        ManifestFallbackException.Type type = exception.type;

        MediaItemConfig fallbackConfig = null;
        if ((type == ManifestFallbackException.Type.Parsing || type == ManifestFallbackException.Type.Restarting)
                && exception.manifestUrl != null && fallbackResolver != null) {
            fallbackConfig = fallbackResolver.handleSource(exception.manifestUrl, buildCurrentConfig());
        }

        if (fallbackConfig != null) {
            Logger.warn(TAG, "Trying to recover by restarting the playback with manifest: " + exception.manifestUrl);
            // Merged before the release, because mergePlaybackSettings reads position, volume and
            // selections from the live player that releasePlayer discards.
            MediaItemConfig mergedConfig = mergePlaybackSettings(fallbackConfig);
            releasePlayer();
            openPlayer(mergedConfig);
        } else {
            reportError(new BranovexPlayerException(2, 7, exception.getMessage(), exception, exception.getMessage()));
        }
    }

    private void handleHttpError(HttpDataSource.InvalidResponseCodeException e, Throwable cause) {
        reportError(BranovexPlayerException.createFatal(e));
    }

    /**
     * Needs API level 21 or above, HDMI connected and a restartable DRM manager that allows
     * restart. Then the state is saved and torn down with releaseResources, which keeps the
     * analytics session, and updateConnectionState reopens it on the next connect. If saving fails
     * or any condition is false, error 6 is reported with the codec error code.
     */
    private void handleCryptoError(MediaCodec.CryptoException e, Throwable cause) {
        if (Build.VERSION.SDK_INT >= 21 && connectionState == ConnectionState.Connected && isDrmRestartEnabled()) {
            pendingRestoreState = new Bundle();
            if (saveState(pendingRestoreState)) {
                pendingHdmiRestore = true;
                releaseResources();
                return;
            }
            pendingRestoreState = null;
        }
        reportError(new BranovexPlayerException(2, 6, "Error decrypting video data", e,
                e.getMessage() + " " + e.getErrorCode()));
    }

    /**
     * Idle may only go to Preparing, and Preparing to Idle, Buffering, Pausing or Finished but not
     * straight to Playing. Buffering, Pausing and Playing may go to any other of Idle, Buffering,
     * Pausing, Playing and Finished. Finished may go anywhere except Preparing.
     */
    private boolean isValidTransition(PlaybackState oldState, PlaybackState newState) {
        switch (oldState) {
            case Idle: {
                return newState == PlaybackState.Preparing;
            }
            case Preparing: {
                return newState == PlaybackState.Idle ||
                        newState == PlaybackState.Buffering ||
                        newState == PlaybackState.Pausing ||
                        newState == PlaybackState.Finished;
            }
            case Buffering: {
                return newState == PlaybackState.Idle ||
                        newState == PlaybackState.Pausing ||
                        newState == PlaybackState.Playing ||
                        newState == PlaybackState.Finished;
            }
            case Pausing: {
                return newState == PlaybackState.Idle ||
                        newState == PlaybackState.Buffering ||
                        newState == PlaybackState.Playing ||
                        newState == PlaybackState.Finished;
            }
            case Playing: {
                return newState == PlaybackState.Idle ||
                        newState == PlaybackState.Buffering ||
                        newState == PlaybackState.Pausing ||
                        newState == PlaybackState.Finished;
            }
            case Finished: {
                return newState == PlaybackState.Idle ||
                        newState == PlaybackState.Buffering ||
                        newState == PlaybackState.Pausing ||
                        newState == PlaybackState.Playing;
            }
            default:
                return false;
        }
    }

    /**
     * A null codec name counts as not blocked.
     */
    public static boolean isNotBlocked(String codecName) {
        return codecName == null || !CodecRegistry.BLOCKED_CODECS.contains(codecName);
    }

    /**
     * Same rule as resolveTrackGroup, applied to the track index.
     */
    private int resolveTrackIndex(BaseTrack track, int currentTrackIndex) {
        if (track != null) {
            return track.getTrackIndex();
        }

        return trackSelectionDisabled ? -1 : currentTrackIndex;
    }

    /**
     * READY depends on playWhenReady: true gives Playing and false gives Pausing; an unknown state
     * is logged and treated as Idle.
     */
    private static PlaybackState toPlaybackState(int state, boolean playWhenReady) {
        switch (state) {
            case Player.STATE_IDLE:
                return PlaybackState.Idle;
            case Player.STATE_BUFFERING:
                return PlaybackState.Buffering;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackState.Playing : PlaybackState.Pausing;
            case Player.STATE_ENDED:
                return PlaybackState.Finished;
            default:
                Logger.error(TAG, "Unknown ExoPlayer state: " + state);
                return PlaybackState.Idle;
        }
    }

    /**
     * Transitions that isValidTransition rejects are logged and dropped, so listeners see only
     * allowed moves; setting the current state again does nothing.
     */
    private void setPlaybackState(PlaybackState state) {
        PlaybackState current = this.playbackState;
        if (current != state) {
            if (isValidTransition(current, state)) {
                onStateTransition(this.playbackState, state);
                Logger.info(TAG, "Playback state changed. Last: " + this.playbackState + " New: " + state);
                this.playbackState = state;
                // The seeking flag survives only a move into Buffering; any other new state ends
                // it.
                seeking &= state == PlaybackState.Buffering;
                notifyPlaybackState(state);
            } else {
                Logger.warn(TAG, "Invalid playback state transition. Last: " + this.playbackState + " New: " + state);
            }
        }
    }

    /**
     * Preparing is set only by OpenTask, so the move from Preparing to Buffering, and with it the
     * licence registration, happens once per opening.
     */
    private void onStateTransition(PlaybackState oldState, PlaybackState newState) {
        if (oldState == PlaybackState.Preparing && newState == PlaybackState.Buffering) {
            MediaItemConfig config = playerConfig.get();
            if (config != null) {
                new RegistrationThread(this, config).start();
                Logger.info(TAG, "View loader started");
            } else {
                Logger.error(TAG, "Cannot start view loader with invalid playback state");
            }
        }

        reportPosition(newState);

        AnalyticsPlugin session = this.analyticsSession.get();
        // Analytics resumes after a restarting seek only once the player settles in Playing or
        // Pausing.
        if ((newState == PlaybackState.Playing || newState == PlaybackState.Pausing) && pendingAnalyticsResume && session != null) {
            pendingAnalyticsResume = false;
            session.start();
        }

        // A finished playback reports a null period and resets lastPeriodIndex, so the next
        // discontinuity reports the period again.
        if (newState == PlaybackState.Finished && !eventDispatcher.getTimelineListeners().isEmpty()) {
            lastPeriodIndex = -1;
            eventDispatcher.notifyPeriodChanged((Timeline.Period) null);
        }
    }

    private void setExtraSubtitle(SubtitleTrack track) {
        track.setSelected(true);
        trackSelection.addTextTrack(track);
    }

    /**
     * Applies the track choices stored with downloaded content for the content URL: preferred
     * video track ids, audio and subtitle blacklists, and the enabled sideloaded subtitles.
     */
    private void applyDownloadSettings(PlaybackEngine renderer, MediaItemConfig config) {
        DownloadInfo downloadInfo = DownloadInfo.load(config.contentUrl);
        renderer.setPreferredTrackIds(downloadInfo.videoTracks);

        List<IntPair> audioTracks = downloadInfo.getAudioTracks();
        // For content type 3 (mp4 in contentTypeName), an empty audio list is passed as null
        // instead of an empty blacklist; in every other case the list is passed on unchanged.
        renderer.setAudioBlacklist(audioTracks != null && audioTracks.size() == 0 && config.contentType == 3 ? null : audioTracks);
        renderer.setSubtitleBlacklist(downloadInfo.getTextTracks());
        renderer.setSelectedSubtitleTracks(trackSelection.getEnabledTextTracks());
    }

    /**
     * A speed of 0 is never valid, and a negative speed is valid only outside DECODER mode.
     * Example: -2 passes in SEEK mode and is refused in DECODER mode.
     */
    private static boolean isValidTrickplay(PlaybackConfig config) {
        float speed = config.playbackRate;
        if (speed == 0.0F) {
            return false;
        }

        return config.mode != PlaybackConfig.Mode.DECODER || !(speed < 0.0F);
    }

    /**
     * Shared base of the trickplay modes; each keeps its own NormalPlayback so it can reach the
     * real player for play, pause and seek.
     */
    private abstract class TrickplayBase implements PlaybackMode {
        protected final NormalPlayback fallbackPlayback = new NormalPlayback();

        TrickplayBase(PlaybackMode previousMode) {
        }

        @Override
        public void applyTrickplay(PlaybackConfig config) {
        }

        protected void setAudioTrackEnabled(boolean enabled) {
            PlaybackEngine renderer = rendererSink.get();
            if (renderer != null) {
                applyRendererFilter(renderer, renderers, C.TRACK_TYPE_AUDIO, enabled);
            }
        }
    }

    /**
     * Trickplay through the player's own playback speed. Only positive speeds are accepted, and
     * play, pause and seek go straight to normal playback.
     */
    private final class SpeedTrickplay extends TrickplayBase {
        /**
         * Starts at 0, which no accepted speed equals, so the first accepted speed is always
         * applied.
         */
        private float currentSpeed = 0.0f;

        SpeedTrickplay(PlaybackMode previousMode) {
            super(previousMode);
        }

        @Override
        public void attach(PlayerController controller) {
        }

        @Override
        public void applyTrickplay(PlaybackConfig config) {
            super.applyTrickplay(config);

            float speed = config.playbackRate;
            // Checked here as well as in isValidTrickplay, so this mode never passes a zero or
            // negative speed to the player.
            if (speed <= 0.0f) {
                Logger.warn(TAG, "Cannot set a speed to " + speed);
                return;
            }

            if (speed == currentSpeed) {
                return;
            }

            Player player = exoPlayer.get();
            PlaybackEngine renderer = rendererSink.get();
            // Without a player or engine nothing changes and currentSpeed keeps its old value, so
            // a later call with the same speed still applies it.
            if (player != null && renderer != null) {
                // Muting moves the selected audio track to pendingAudioTrack and disables the
                // audio renderers; unmuting clears it and enables them again.
                if (config.muted) {
                    if (selectedAudioTrack != null) {
                        pendingAudioTrack = selectedAudioTrack;
                        setAudioTrackEnabled(false);
                    }
                } else if (pendingAudioTrack != null) {
                    pendingAudioTrack = null;
                    setAudioTrackEnabled(true);
                }

                Logger.info(TAG, "Playback-Speed set to " + speed);

                player.setPlaybackParameters(createPlaybackParameters(speed));

                // On API level 23 only, the player also seeks 1 ms past the content position right
                // after the speed change. The ad transition flag is cleared first, so the state
                // changes that follow are reported.
                if (Build.VERSION.SDK_INT == 23) {
                    adTransition = false;
                    player.seekTo(player.getContentPosition() + 1L);
                }

                setPlaybackSpeedInternal(speed);
                currentSpeed = speed;
            }
        }

        @Override
        public void detach(PlayerController controller) {
        }

        @Override
        public void pause() {
            fallbackPlayback.pause();
        }

        @Override
        public void play() {
            fallbackPlayback.play();
        }

        @Override
        public void setPosition(long positionUs) {
            fallbackPlayback.setPosition(positionUs);
        }
    }

    /**
     * Trickplay by repeated seeks while the player itself stays paused. Each time the controller
     * reports Pausing, seekRunnable is posted; it is built from this instance and the controller.
     */
    final class SeekTrickplay extends TrickplayBase {
        private boolean playRequested;
        private SeekStepListener seekListener;
        /**
         * Package-visible state of the seek loop: the rate, the System.nanoTime of the last seek
         * and the last target in milliseconds.
         */
        float speed;
        long lastNanoTime;
        long seekTarget;
        private final Handler seekHandler = new Handler();
        private final Runnable seekRunnable = new PausingSeekTask(this, PlayerController.this);

        SeekTrickplay(PlaybackMode previousMode) {
            super(previousMode);
        }

        /**
         * Starts the loop only when playback is wanted, no loop is running and a player exists.
         * The 1 ms seek past the current position makes the player settle again, and its return to
         * Pausing posts the first step.
         */
        private void startSeekStep() {
            Player player = exoPlayer.get();
            if (playRequested && seekListener == null && player != null) {
                seekListener = new SeekStepListener();
                addListener(seekListener);
                seekTarget = player.getCurrentPosition();
                lastNanoTime = System.nanoTime();
                player.seekTo(seekTarget + 1L);
            }
        }

        /**
         * Cancels a step that is already posted and unregisters the listener, so no further steps
         * run.
         */
        private void stopSeekStep() {
            seekHandler.removeCallbacks(seekRunnable);
            SeekStepListener listener = seekListener;
            if (listener != null) {
                removeListener(listener);
                seekListener = null;
            }
        }

        @Override
        public void attach(PlayerController controller) {
            // Records whether playback was running or about to auto-play, then pauses the real
            // player; the seek loop carries on in its place.
            this.playRequested = getPlaybackState() == PlaybackState.Playing || isAutoPlayEnabled();
            fallbackPlayback.pause();
            startSeekStep();
        }

        @Override
        public void applyTrickplay(PlaybackConfig config) {
            // Also started here, because attach may have run before a player existed and
            // applyTrickplay follows once one does.
            startSeekStep();
            super.applyTrickplay(config);

            if (config.muted) {
                if (selectedAudioTrack != null) {
                    pendingAudioTrack = selectedAudioTrack;
                    setAudioTrackEnabled(false);
                }
            } else if (pendingAudioTrack != null) {
                pendingAudioTrack = null;
                setAudioTrackEnabled(true);
            }

            speed = config.playbackRate;
            setPlaybackSpeedInternal(speed);
        }

        @Override
        public void detach(PlayerController controller) {
            // Stops stepping and, if playback was wanted, hands back to real playback.
            stopSeekStep();

            if (playRequested) {
                fallbackPlayback.play();
                playRequested = false;
            }
        }

        @Override
        public void pause() {
            playRequested = false;
            stopSeekStep();
        }

        @Override
        public void play() {
            playRequested = true;
            startSeekStep();
        }

        @Override
        public void setPosition(long positionUs) {
            Player player = exoPlayer.get();
            if (player != null) {
                // Microseconds become the millisecond target the loop continues from; for example
                // 5,000,000 us becomes 5,000 ms.
                seekTarget = positionUs / 1000L;
                player.seekTo(seekTarget);
                lastNanoTime = System.nanoTime();
            }
        }

        /**
         * Posts one step each time the controller reports Pausing while a player exists.
         */
        private final class SeekStepListener extends PlaybackEventAdapter {
            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                ExoPlayer player = exoPlayer.get();
                if (state == PlaybackState.Pausing && player != null) {
                    seekHandler.post(seekRunnable);
                }
            }
        }
    }

    /**
     * Without a config, the parameters carry only the speed; with one, the config's tuning mode
     * and value are added, with the two middle arguments fixed at 1 and false.
     */
    private PlaybackParameters createPlaybackParameters(float speed) {
        MediaItemConfig config = playerConfig.get();
        if (config == null) {
            return new PlaybackParameters(speed);
        }

        return new PlaybackParameters(speed, 1.0F, false, config.playbackTuningMode, config.playbackTuningValue);
    }

    /**
     * Skipped during an ad break, so ad time is never reported as content position. Pausing and
     * Finished report once; Playing reports and schedules positionPoller after 1000 ms. Without a
     * player the position is 0.
     */
    private void reportPosition(PlaybackState state) {
        Player player = exoPlayer.get();
        if (!adProgressTracker.isAdBreakActive()) {
            switch (state) {
                case Pausing:
                case Finished:
                    eventDispatcher.notifyPositionChanged(player != null ? player.getContentPosition() : 0L);
                    break;
                case Playing:
                    eventDispatcher.notifyPositionChanged(player != null ? player.getContentPosition() : 0L);
                    mainHandler.postDelayed(positionPoller, 1000L);
                    break;
                default:
                    break;
            }
        }
    }

    private void applyVideoSelection(PlaybackEngine renderer, MediaItemConfig config) {
        renderer.setPreferredIndex(config.videoGroupIndex);
    }

    /**
     * Listeners hear only real changes; setting the same speed again is ignored.
     */
    private void setPlaybackSpeedInternal(float playbackSpeed) {
        if (this.playbackSpeed != playbackSpeed) {
            Logger.info(TAG, "Setting playback speed: " + playbackSpeed);
            this.playbackSpeed = playbackSpeed;
            eventDispatcher.notifySpeedChanged(playbackSpeed);
        }
    }

    /**
     * Listeners get the new state before looping seeks back to the start.
     */
    private void notifyPlaybackState(PlaybackState state) {
        eventDispatcher.notifyStateChanged(state);

        // Looping is handled here
        handleFinished(state);

        Tracer.setAttribute("CL-Playback-State", state.toString());
    }

    /**
     * Group -2 selects by language when one is configured; with no language, it clears the
     * subtitle override, as -1 and any other negative group do. A group of 0 or more pins (group,
     * track).
     */
    private void applySubtitleSelection(PlaybackEngine renderer, MediaItemConfig config) {
        int subtitleGroup = config.subtitleGroupIndex;
        IntPair selection = null;
        if (subtitleGroup != -2) {
            if (subtitleGroup >= 0) {
                selection = new IntPair(subtitleGroup, config.subtitleTrackIndex);
            }
        } else {
            String language = config.subtitleLanguage;
            if (language != null) {
                renderer.setPreferredSubtitleLanguage(language);
                return;
            }
        }
        renderer.setSubtitleFormatOverride(selection);
    }

    /**
     * Adds every subtitle listed in the config and every sideloaded subtitle stored with
     * downloaded content; each is marked selected in the catalog.
     */
    private void addSideloadedTracks(MediaItemConfig config) {
        for (TrackDescriptor track : config.tracks) {
            if (track.type == TrackDescriptor.TrackType.SUBTITLE) {
                addExternalSubtitle(track.url, track.mimeType, track.language, track.label);
            }
        }
        List<BaseTrack> downloadedTracks = DownloadInfo.load(config.contentUrl).getSideloadedTracks();
        if (downloadedTracks != null) {
            for (BaseTrack track : downloadedTracks) {
                if (track instanceof SubtitleTrack) {
                    setExtraSubtitle((SubtitleTrack) track);
                }
            }
        }
    }

    /**
     * Sends the stored volume again when the focus manager changes its multiplier, so setVolume
     * applies the new scaling.
     */
    private final class VolumeListener implements AudioFocusManagerProxy.VolumeMultiplayerListener {
        @Override
        public void onVolumeMultiplier(float multiplier) {
            setVolume(volume);
        }
    }

    /**
     * Last known HDMI connection; updateConnectionState maps a first report of 1 to Connected and
     * any other first report to Disconnected.
     */
    private enum ConnectionState {
        Unknown,
        Connected,
        Disconnected
    }

    /**
     * The first report only records the state. After that, 1 reopens a playback saved after a
     * decrypt error, and 0 pauses when the config asks to pause on HDMI disconnect; other values
     * are ignored.
     */
    private synchronized void updateConnectionState(int newState) {
        if (connectionState == ConnectionState.Unknown) {
            this.connectionState = newState == 1 ?
                    ConnectionState.Connected :
                    ConnectionState.Disconnected;
            return;
        }

        if (newState == 1) {
            if (pendingHdmiRestore) {
                this.pendingHdmiRestore = false;

                if (pendingRestoreState != null) {
                    restartWithBundle(pendingRestoreState, configUpdater);
                    pendingRestoreState = null;
                }
            }
        } else if (newState == 0) {
            MediaItemConfig config = playerConfig.get();
            if (config != null && config.pauseOnHdmiDisconnect) {
                Logger.info(TAG, "Pausing on HDM disconnected");
                pausePlayback();
            }
        }
    }

    /**
     * Keeps at most one DashCallbackListener. It exists only while the config enables it and the
     * content type is 0 (dash); it is created once with the config's network timeouts and removed
     * otherwise.
     */
    private void updateDashRequestModifier(MediaItemConfig config) {
        if (config.dashRequestModifierEnabled && config.contentType == 0) {
            if (dashRequestModifier.get() == null) {
                NetworkConfiguration networkConfig = config.networkConfig;
                DashCallbackListener modifier = new DashCallbackListener(networkConfig.dashCallbackConnectionTimeoutMs, networkConfig.dashCallbackReadTimeoutMs);
                addListener(modifier);
                dashRequestModifier.set(modifier);
            }
        } else {
            DashCallbackListener modifier = dashRequestModifier.get();
            if (modifier != null) {
                removeListener(modifier);
                dashRequestModifier.set(null);
            }
        }
    }

    public static LicenseConfig getLicenseConfig() {
        return PlayerSDK.LICENSE_CONFIG;
    }

    /**
     * Copies two SDK switches into the static ExoConfiguration, so they affect every player in the
     * process, not just this one.
     */
    private void applyExoConfiguration() {
        ExoConfiguration.ENABLE_FATAL_RETRY_MIME_APPLICATION = PlayerSDK.ENABLE_FATAL_RETRY_MIME_APPLICATION;
        ExoConfiguration.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = PlayerSDK.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION;
    }

    /**
     * The answer comes from the first RestartableDrmSessionManager in the list; later ones are not
     * asked, and with none it is false.
     */
    private boolean isDrmRestartEnabled() {
        if (drmSessions.size() > 0) {
            for (ExtendedDrmSessionManager manager : drmSessions) {
                if (manager instanceof RestartableDrmSessionManager) {
                    return ((RestartableDrmSessionManager) manager).isRestartEnabled();
                }
            }
        }
        return false;
    }

    /**
     * Playback hooks for analytics and ad plugins: ad start and end drive adProgressTracker, and
     * listener calls go on to eventDispatcher.
     */
    private final class AnalyticsCallbacks implements PlaybackController {
        @Override
        public void onAdEnded() {
            adProgressTracker.endAdBreak();
        }

        @Override
        public void onAdStarted(TrackInfo trackInfo) {
            adProgressTracker.startAdBreak(trackInfo);
        }

        @Override
        public void addListener(PlaybackController.PlaybackListener listener) {
            eventDispatcher.addListener(listener);
        }

        @Override
        public void removeListener(PlaybackController.PlaybackListener listener) {
            eventDispatcher.removeListener(listener);
        }

        @Override
        public boolean isPlaying() {
            Player player = exoPlayer.get();
            // True only while an ad controller exists and the player is playing an ad; the audio,
            // subtitle and video quality setters are ignored while this holds.
            return adController.get() != null && player != null && player.isPlayingAd();
        }
    }

    /**
     * Tracks one ad break at a time: a start while a break is active and an end without one are
     * ignored. While a break runs, a 1 s poll reports ad progress.
     */
    final class AdProgressTracker {
        private TrackInfo adBreak;
        private long lastPosition = -1L;
        private final Runnable pollRunnable = new ComponentReleaseTask(this);

        private AdProgressTracker() {
        }

        /**
         * The poll is cancelled first, and one last poll reports the final progress before the
         * break is cleared. Content position is reported afterwards, unless the break's groupIndex
         * is 2, which is treated as post-roll.
         */
        private void endAdBreak() {
            if (isAdBreakActive()) {
                mainHandler.removeCallbacks(pollRunnable);

                AnalyticsPlugin session = analyticsSession.get();
                if (session != null) {
                    session.onAdBreakFinished();
                }
                boolean postRoll = false;
                if (adBreak != null) {
                    if (adBreak.groupIndex == 2) {
                        postRoll = true;
                    }
                    pollPosition();
                    adBreak = null;
                }
                lastPosition = -1L;
                eventDispatcher.notifyAdBreakFinished();
                if (!postRoll) {
                    reportPosition(getPlaybackState());
                }
            }
        }

        /**
         * A null TrackInfo starts nothing, since adBreak stays null.
         */
        private void startAdBreak(TrackInfo trackInfo) {
            if (!isAdBreakActive()) {
                this.adBreak = trackInfo;
                this.lastPosition = -1L;
                if (trackInfo != null) {
                    AnalyticsPlugin session = analyticsSession.get();
                    if (session != null) {
                        session.onAdBreakStarted(trackInfo.width, trackInfo.height, trackInfo.groupIndex);
                    }
                    eventDispatcher.notifyAdBreakStarted(trackInfo);
                    pollPosition();
                }
            }
        }

        private boolean isAdBreakActive() {
            return adBreak != null;
        }

        /**
         * Progress depends on the break's width field: 1 reports the player position while an ad
         * plays, 0 with a known durationUs reports the position minus durationUs, and anything
         * else reports nothing. A result of -1 stops the poll; otherwise only changed values are
         * sent and the poll repeats after 1000 ms.
         */
        final void pollPosition() {
            TrackInfo current = adBreak;
            if (current == null) {
                return;
            }

            Player player = exoPlayer.get();
            long elapsedAdBreak;
            if (player != null) {
                if (current.width == 1) {
                    elapsedAdBreak = player.isPlayingAd() ? player.getCurrentPosition() : -1L;
                } else if (current.width == 0 && current.durationUs != C.TIME_UNSET) {
                    elapsedAdBreak = player.getCurrentPosition() - current.durationUs;
                } else {
                    elapsedAdBreak = -1L;
                }
            } else {
                elapsedAdBreak = -1L;
            }

            if (elapsedAdBreak != -1L) {
                if (elapsedAdBreak != lastPosition) {
                    lastPosition = elapsedAdBreak;
                    eventDispatcher.notifyAdProgress(elapsedAdBreak);
                }
                mainHandler.postDelayed(pollRunnable, 1000L);
            }
        }
    }

    private final class AnalyticsHolder implements MetadataProvider {
        private MetadataProvider.BundleConverter converter;

        @Override
        public MetadataProvider.BundleConverter getBundleConverter() {
            return converter;
        }
    }

    /**
     * The playback states of the player.
     */
    public enum PlaybackState {
        Idle,
        Preparing,
        Buffering,
        Pausing,
        Playing,
        Finished
    }

    /**
     * Strategy behind play, pause and seek. attach and detach run when updateTrickplayMode swaps
     * modes, and detach also runs on release; applyTrickplay delivers each new trickplay config.
     */
    interface PlaybackMode {
        void attach(PlayerController controller);

        void applyTrickplay(PlaybackConfig trickplayConfig);

        void detach(PlayerController controller);

        void pause();

        void play();

        void setPosition(long positionUs);
    }

    /**
     * Plain playback: play and pause set playWhenReady, seeks go straight to the player, and any
     * trickplay config resets the speed to 1.
     */
    private class NormalPlayback implements PlaybackMode {
        @Override
        public void attach(PlayerController controller) {
            // Brings back audio that a muted trickplay disabled.
            applyPendingAudioTrack();
        }

        @Override
        public void applyTrickplay(PlaybackConfig trickplayConfig) {
            Player player = exoPlayer.get();
            if (player != null) {
                player.setPlaybackParameters(createPlaybackParameters(1.0f));
            }

            setPlaybackSpeedInternal(1.0f);
        }

        @Override
        public void detach(PlayerController controller) {
            // Keeps the selected audio track, so the next NormalPlayback.attach enables the audio
            // renderers again.
            pendingAudioTrack = selectedAudioTrack;
        }

        @Override
        public void pause() {
            // The request is stored before the player check, so a pause before the player exists
            // also stops auto-play later through isAutoPlayEnabled.
            playRequested = false;
            adTransition = false;
            Player player = exoPlayer.get();
            if (player == null) {
                return;
            }

            Logger.debug(TAG, "Pause");
            player.setPlayWhenReady(playRequested);
        }

        @Override
        public void play() {
            playRequested = true;
            adTransition = false;
            // With a deferred analytics start, the first play opens the session and clears the
            // flag.
            if (pendingStartMode == 1) {
                pendingStartMode = 0;
                openAnalyticsSession();
            }

            Player player = exoPlayer.get();
            if (player == null) {
                return;
            }

            Logger.debug(TAG, "Play");
            player.setPlayWhenReady(playRequested);
        }

        @Override
        public void setPosition(long positionUs) {
            Player player = exoPlayer.get();
            if (player != null) {
                // Positions passed in are microseconds, and the player seeks in milliseconds.
                player.seekTo(positionUs / 1000L);
            }
        }
    }

    /**
     * Builds a config with the new rate; if it is accepted, trickplay is on for any speed other
     * than 1. The DASH callback listener stays enabled at a playback speed of 1 and follows the
     * config's autoStart flag at any other speed.
     */
    public void setTrickplaySpeed(float speed) {
        PlaybackConfig.Builder trickplayConfigBuilder = new PlaybackConfig.Builder(trickplayConfig);
        trickplayConfigBuilder.setPlaybackRate(speed);

        if (!setTrickplayConfig(trickplayConfigBuilder.build())) {
            return;
        }
        setTrickplayEnabled(speed != 1.0f);
        DashCallbackListener modifier = this.dashRequestModifier.get();
        if (modifier != null) {
            modifier.setEnabled(getPlaybackSpeed() != 1.0f ? trickplayConfig.autoStart : true);
        }
    }

    /**
     * Binds the controller to a {@link PlayerView}. The ad container of an active
     * ad controller is moved to the root view of the new view.
     *
     * @param view The {@link PlayerView} to bind to.
     */
    public void bind(PlayerView view) {
        // The ad container is added to the new view's root only if it has no parent yet; binding
        // null removes it from the previous view's root.
        if (adController.get() != null) {
            ViewGroup adContainer = adController.get().getAdContainer();
            if (view != null && adContainer != null) {
                if (adContainer.getParent() == null) {
                    view.getRootView().addView(adContainer);
                }
            } else {
                PlayerView old = this.playerView;
                if (old != null) {
                    old.getRootView().removeView(adContainer);
                }
            }
        }
        this.playerView = view;
    }

    /**
     * Calls onPlayerReady on components that implement the plugin listener interface; addView and
     * clearViews also call it whenever views change.
     */
    private void notifyComponentsAttached() {
        for (PlayerViewFactory.PlayerViewListener component : components) {
            if (component instanceof PlayerViewFactory.PlayerViewPluginListener) {
                ((PlayerViewFactory.PlayerViewPluginListener) component).onPlayerReady(this);
            }
        }
    }

    /**
     * Returns the local download folder URL if the content URL points into it.
     */
    public String getLocalUrl() {
        String localUrl = null;
        MediaItemConfig config = playerConfig.get();
        if (config != null) {
            String folder = config.downloadFolder;
            if (folder != null) {
                String descriptor = folder.startsWith("file://") ? config.downloadFolder : "file://" + config.downloadFolder;
                if (config.contentUrl.startsWith(descriptor)) {
                    localUrl = descriptor;
                }
            }
        }

        return localUrl;
    }

    public String getContentUrl() {
        MediaItemConfig config = playerConfig.get();
        return config == null ? null : config.contentUrl;
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer.get();
    }

    /**
     * The first SDK plugin that supports the content type and DRM configuration is used, so plugin
     * order sets priority; null if none does.
     */
    protected RendererFactory getPlaybackPlugin(MediaItemConfig config) {
        for (RendererFactory plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isSupported(config.contentType, config.drmConfiguration)) {
                return plugin;
            }
        }

        return null;
    }

    protected MediaSource createMediaSource(RendererFactory plugin) {
        return buildMediaSource(playerConfig.get(), plugin);
    }

    /**
     * Wraps the plugin's source with the enabled external subtitles and, when configured, with
     * clipping.
     */
    public MediaSource buildMediaSource(MediaItemConfig config, RendererFactory plugin) {
        MediaSource pluginSource = plugin.createMediaSource(config, this);

        List<MediaSource> subtitleSources = createSubtitleSources(trackSelection.getEnabledTextTracks());
        if (!subtitleSources.isEmpty()) {
            // The plugin source stays first in the merge, followed by one source per subtitle.
            subtitleSources.add(0, pluginSource);
            pluginSource = new MergingMediaSource(subtitleSources.toArray(new MediaSource[subtitleSources.size()]));
        }

        // Handle clipping if necessary
        if (config.clipStartUs != C.TIME_UNSET || config.clipEndUs != C.TIME_UNSET) {
            // An unset start clips from 0. An unset end becomes Long.MIN_VALUE, the value of
            // ExoPlayer's C.TIME_END_OF_SOURCE, so the clip runs to the end. Example: unset start
            // and an end of 30,000,000 us keep the first 30 s.
            long startUs = config.clipStartUs == C.TIME_UNSET ? 0L : config.clipStartUs;
            long endUs = config.clipEndUs == C.TIME_UNSET ? Long.MIN_VALUE : config.clipEndUs;
            Logger.info(TAG, "Applying ClippingMediaSource, from " + startUs + " until " + endUs);
            pluginSource = new ClippingMediaSource(pluginSource, startUs, endUs);
        }

        return pluginSource;
    }

    /**
     * Each subtitle becomes a single-sample source whose text format carries the URL and label in
     * EmbeddedTrackInfo metadata.
     */
    private List<MediaSource> createSubtitleSources(List<SubtitleTrack> externalSubtitles) {
        List<MediaSource> sources = new ArrayList<>();
        for (SubtitleTrack t : externalSubtitles) {
            Format textFormat = Format.createTextSampleFormat(t.getId(), t.getMimeType(), null, Format.NO_VALUE, 0, t.getLanguage(), Format.NO_VALUE, null)
                    .copyWithMetadata(new Metadata(new EmbeddedTrackInfo(t.getUrl(), t.getLabel())));
            sources.add(new SingleSampleMediaSource(Uri.parse(t.getUrl()), createDataSourceFactory(C.TRACK_TYPE_AUDIO), textFormat, C.TIME_UNSET));
        }
        return sources;
    }

    /**
     * Returns the component with the given id or <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    public <T> T getComponent(Class<T> type) {
        for (PlayerViewFactory.PlayerViewListener component : components) {
            // Matches on the component's id, not its runtime class, and returns the first match
            // with an unchecked cast.
            if (component.id().equals(type)) {
                return (T) component;
            }
        }
        return null;
    }

    /**
     * Destroys the controller instance and releases all resources.
     */
    public synchronized void destroy() {
        // The player is released first, so components see a stopped player. Exceptions from a
        // component are logged, so every remaining component still gets onPlayerDestroyed.
        releasePlayer();

        Logger.debug(TAG, "Destroying controller");

        views.clear();

        notifyComponentsAttached();
        for (PlayerViewFactory.PlayerViewListener component : components) {
            // Analytics components are skipped while analytics is disabled, as in openPlayer and
            // openBundle.
            if (component instanceof AnalyticsPlugin && analyticsDisabled) {
                continue;
            }
            try {
                component.onPlayerDestroyed(this);
            } catch (Exception e) {
                Logger.error(TAG, "Error while delegating onDestroy to player controller component: " + component.getClass() + ": " + e.getMessage(), e);
            }
        }

        dataProvider.set(null);
        mediaCodecSelector = null;
        volume = 1.0f;
        DisplayHelper.unregisterCallback(appContext.getApplicationContext(), displayReceiver);
        displayReceiver = null;
        fallbackResolver = null;
        configUpdater = null;
        pendingTrackFilters = null;
        // Unregistered only on API level 21 and above, matching registerHdmiReceiver, and set to
        // null so a second destroy does not unregister it twice.
        if (Build.VERSION.SDK_INT >= 21 && hdmiReceiver != null) {
            appContext.unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }

        eventDispatcher.notifyDestroyed(this);

        // The view is detached only if it still points at this controller.
        if (playerView != null && playerView.getPlayerController() == this) {
            playerView.setPlayerController(null);
        }

        // The final state update runs later on the main thread, after listeners saw notifyDestroyed.
        getMainHandler().post(new PositionUpdater(this));
    }

    /**
     * Turns player callbacks into controller state: speed changes, error classification, ad-aware
     * state mapping, period tracking, duration and seek range updates, and the start of live
     * catchup.
     */
    private final class ExoPlayerEventListener extends Player.DefaultEventListener {
        @Override
        public void onFullyBuffered() {
            eventDispatcher.notifyFullyBuffered();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPeriodPrepared(MediaPeriod mediaPeriod, TrackSelectionArray selections) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            setPlaybackSpeedInternal(playbackParameters.speed);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The first non-null last error of a RestartableDrmSessionManager replaces the
            // player's cause before classification.
            Throwable cause = error.getCause();
            if (drmSessions.size() > 0) {
                for (ExtendedDrmSessionManager manager : drmSessions) {
                    if (manager != null && manager instanceof RestartableDrmSessionManager) {
                        Throwable refined = ((RestartableDrmSessionManager) manager).getLastError();
                        if (refined != null) {
                            cause = refined;
                            break;
                        }
                    }
                }
            }

            // Checks run in a fixed order and each walks the whole cause chain, so the first
            // listed type found anywhere wins. Example: a DrmSessionException wrapping a
            // KeysExpiredException is matched by the DRM session check, and handleDrmError then
            // reports code 18.
            if (cause != null) {
                ParserException pe = findCause(cause, ParserException.class);
                if (pe != null) {
                    handleParserError(pe, cause);
                    return;
                }

                DrmTodayException de = findCause(cause, DrmTodayException.class);
                if (de != null) {
                    handleLicenseError(de, cause);
                    return;
                }

                DrmSession.DrmSessionException de2 = findCause(cause, DrmSession.DrmSessionException.class);
                if (de2 != null) {
                    handleDrmError(de2, cause);
                    return;
                }

                KeysExpiredException eke = findCause(cause, KeysExpiredException.class);
                if (eke != null) {
                    handleKeysExpired(eke, cause);
                    return;
                }

                ManifestFallbackException mfe = findCause(cause, ManifestFallbackException.class);
                if (mfe != null) {
                    handleManifestFallback(mfe, cause);
                    return;
                }

                BehindLiveWindowException bwe = findCause(cause, BehindLiveWindowException.class);
                if (bwe != null) {
                    handleBehindLiveWindow(bwe, cause);
                    return;
                }

                HttpDataSource.InvalidResponseCodeException hde = findCause(cause, HttpDataSource.InvalidResponseCodeException.class);
                if (hde != null) {
                    handleHttpError(hde, cause);
                    return;
                }

                MediaCodec.CryptoException ce = findCause(cause, MediaCodec.CryptoException.class);
                if (ce != null) {
                    handleCryptoError(ce, cause);
                    return;
                }

                // Expired licenses can also be reported only through the message
                if ("License Expired".equals(cause.getMessage())) {
                    reportError(new BranovexPlayerException(2, 18, "The current license key expired", cause));
                    return;
                }
            }

            // An error with no recognised cause becomes error 11.
            reportError(new BranovexPlayerException(2, 11, "An error occurred during playback", error));
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            AdsHandler ads = adController.get();
            if (ads != null) {
                ads.onPlayerStateChanged(playWhenReady, state);
            }

            Player player = exoPlayer.get();
            if (player != null) {
                // A playing ad that reaches ENDED starts the transition and allows one seek.
                if (player.isPlayingAd() && state == Player.STATE_ENDED) {
                    adTransition = true;
                    adSeekDone = false;
                }

                // After an ad has ended, jump once to the end of the content
                if (adTransition && !player.isPlayingAd()) {
                    if (!adSeekDone) {
                        player.seekTo(player.getContentDuration() - 1L);
                        adSeekDone = true;
                    }

                    if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                        adTransition = false;
                    }
                }
            }
            // States during the ad-to-content transition are not forwarded; the first state
            // forwarded after it belongs to the content.
            if (!adTransition) {
                setPlaybackState(toPlaybackState(state, playWhenReady));
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Period changes are checked before the ad controller sees the discontinuity.
            setRequestedTrackIndex(reason);
            AdsHandler ads = adController.get();
            if (ads != null) {
                ads.onPositionDiscontinuity(reason);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onSeekProcessed() {
            AnalyticsPlugin session = analyticsSession.get();
            if (session != null) {
                session.onSeekCompleted();
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player player = exoPlayer.get();
            // An empty timeline is ignored completely, so duration and seek range keep their last
            // values.
            if (player == null || timeline.isEmpty()) {
                return;
            }

            switch (reason) {
                case Player.TIMELINE_CHANGE_REASON_PREPARED:
                case Player.TIMELINE_CHANGE_REASON_DYNAMIC: {
                    // Prepared and dynamic updates refresh lastPeriodIndex; timeline and period
                    // events are sent only when timeline listeners exist.
                    lastPeriodIndex = player.getCurrentPeriodIndex();
                    if (!eventDispatcher.getTimelineListeners().isEmpty()) {
                        eventDispatcher.notifyTimelineChanged(timeline, manifest);

                        Timeline.Period period = new Timeline.Period();
                        timeline.getPeriod(player.getCurrentPeriodIndex(), period, true);
                        eventDispatcher.notifyPeriodChanged(period);
                    }
                    break;
                }
                default:
                    break;
            }

            Timeline.Window window = new Timeline.Window();
            long duration = timeline.getWindow(player.getCurrentWindowIndex(), window).getDurationUs();
            // Negative durations such as C.TIME_UNSET are not reported.
            if (duration >= 0L) {
                eventDispatcher.notifyDurationChanged(duration);
            }

            // The seek range always runs from 0 to the window duration in milliseconds.
            eventDispatcher.notifySeekRangeChanged(0L, window.getDurationMs());

            // Catchup starts on the first timeline change that shows a live stream with catchup
            // configured; releaseResources resets catchupRunning for the next playback.
            if (isLiveStream() && getLiveConfig().catchupConfiguration.type != CatchupConfiguration.CatchupType.NONE && !catchupRunning) {
                Logger.debug(TAG, "Start watching for catchup");
                catchupRunning = true;
                mainHandler.postDelayed(catchupChecker, 500L);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
        }
    }

    /**
     * Waits for SDK initialisation on an AsyncTask worker thread, then builds the player on the
     * main thread in onPostExecute.
     */
    private class OpenTask extends AsyncTask<Void, Void, Throwable> {
        /**
         * Set by releaseResources while it holds the permit, and read only after onPostExecute has
         * taken the permit, so a release that finished first stops the open.
         */
        private boolean cancelled;
        private final RendererFactory playbackPlugin;

        OpenTask(RendererFactory playbackPlugin) {
            this.playbackPlugin = playbackPlugin;
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            try {
                PlayerSDK.waitForInit();
                return null;
            } catch (Throwable e) {
                return e;
            }
        }

        void markCancelled() {
            cancelled = true;
        }

        @Override
        protected void onPostExecute(Throwable error) {
            try {
                // Waits for any release in progress, so initialisation never runs at the same time
                // as releaseResources.
                lock.acquire();
            } catch (InterruptedException e) {
                reportError(new BranovexPlayerException(2, 0, "Exception during opening player: " + e.getMessage(), e, null));
                return;
            }

            // Each exit below releases the permit before calling reportError, because reportError
            // releases the player and releaseResources takes the permit again.
            if (cancelled) {
                Logger.info(TAG, "Stop opening released player");
                lock.release();
                return;
            }

            if (error != null) {
                lock.release();
                reportError(new BranovexPlayerException(2, 8, "Error while initializing the SDK", error, null));
            } else {
                MediaItemConfig config = playerConfig.get();
                if (config == null) {
                    lock.release();
                    reportError(new BranovexPlayerException(2, 8, "No PlayerConfig available, unable to start playback", null, null));
                    return;
                }

                List<PlayerComponent.RendererResult> results;
                try {
                    results = playbackPlugin.createRenderers(PlayerController.this, getDrmConfig(config));
                } catch (BranovexPlayerException e) {
                    Logger.error(TAG, "Error while creating renderers: " + e.getMessage());
                    lock.release();
                    reportError(e);
                    return;
                }

                // The display callback is registered once and kept across playbacks until destroy
                // unregisters it.
                if (displayReceiver == null) {
                    DisplayHelper.MediaRouteCallback receiver = DisplayHelper.createCallback(getContext().getApplicationContext(), PlayerController.this);
                    DisplayHelper.registerCallback(appContext.getApplicationContext(), receiver);
                    displayReceiver = receiver;
                }

                // Preparing is set before the player exists, so the player's first Buffering state
                // starts the licence registration.
                setPlaybackState(PlaybackState.Preparing);

                initializePlayer(playbackPlugin, results);
                lock.release();
            }
        }
    }

    protected DrmConfiguration getDrmConfig(MediaItemConfig config) {
        return config.drmConfiguration;
    }

    /**
     * Builds the player for an open: collects the renderers, finds the subtitle output and video
     * renderer, configures a new PlaybackEngine from the config, creates the ExoPlayer, reapplies
     * surface, volume and trickplay, then either prepares the content or passes it to an ad
     * controller. Runs with the permit held by onPostExecute.
     */
    private synchronized void initializePlayer(RendererFactory playbackPlugin, List<PlayerComponent.RendererResult> results) {
        BaseRenderer videoRenderer = null;
        for (int i = 0; i < results.size(); i++) {
            renderers.add(results.get(i).renderer);
            if (results.get(i).renderer.getTrackType() == C.TRACK_TYPE_TEXT) {
                PlayerComponent.RendererResult entry = results.get(i);
                // A renderer that is itself a subtitle handle is used directly; otherwise a
                // SubtitleView registered under the result's trackType id is wrapped.
                if (entry.renderer instanceof SubtitlesRendererHandle) {
                    subtitleOutput = (SubtitlesRendererHandle) entry.renderer;
                } else if (entry.trackType != null) {
                    View view = getView(entry.trackType.intValue());
                    if (view instanceof SubtitleView) {
                        subtitleOutput = new SubtitleViewRenderer((SubtitleView) view);
                    }
                }
            } else if (results.get(i).renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                videoRenderer = results.get(i).renderer;
            }
        }

        // Applies the stored style to the output just found.
        setSubtitleStyle(subtitleStyle);

        MediaItemConfig config = playerConfig.get();
        if (config != null) {
            VideoTrackSelection.VideoTrackSelectionFactory selectionFactory = new VideoTrackSelection.VideoTrackSelectionFactory(this, videoRenderer);
            PlaybackEngine playbackEngine = new PlaybackEngine(selectionFactory, new PlayerPeriodInfo(this), new PlayerErrorListener(this), config);
            rendererSink.set(playbackEngine);
            // The viewport is the current display mode size.
            playbackEngine.setViewport(Util.getCurrentDisplayModeSize(appContext));

            // These settings need the engine and are applied before the player exists, so the
            // first track selection already uses them.
            applyDownloadSettings(playbackEngine, config);
            applyHdContentFilter(playbackEngine, isHdContentAllowed());
            applyVideoSelection(playbackEngine, config);
            setVideoSizeLimits(videoSize, fallbackVideoSize);
            applyCodecSelector(playbackEngine, getMediaCodecSelector(), config);
            applyAudioSelection(playbackEngine, config);
            applySubtitleSelection(playbackEngine, config);
            // Filters added before the engine existed are handed over once, and the pending list
            // is cleared.
            playbackEngine.addTrackFilters(pendingTrackFilters);
            pendingTrackFilters = null;
            applyExoConfiguration();
            if (playerView != null) {
                playerView.prepareView();
            }

            ExoPlayer newInstance = ExoPlayerFactory.newInstance(appContext, renderers.toArray(new Renderer[renderers.size()]), playbackEngine,
                    getLoadControl(), bandwidthMeter, Util.getLooper(), config.playerOptions);
            this.exoPlayer.set(newInstance);
            // Reapplied now that a player exists, so a speed set before the open reaches the
            // player.
            setTrickplayConfig(trickplayConfig);
            createAudioFocus();
            newInstance.addListener(playerListener);

            // A surface set before the player existed is attached now.
            if (pendingSurface != null) {
                setVideoSurface(pendingSurface);
                pendingSurface = null;
            }

            // Only a volume other than 1 is sent.
            if (volume != 1f) {
                setVolume(volume);
            }

            if (config.adsData == null && config.adSchedule == null) {
                mediaSource = createMediaSource(playbackPlugin);
                newInstance.prepare(mediaSource);
                // A positive start position in the config is converted from microseconds to
                // milliseconds for the seek.
                if (config.positionUs > 0L) {
                    newInstance.seekTo(TimeUtils.usToMs(config.positionUs));
                }

                if (isAutoPlayEnabled()) {
                    startPlayback();
                }
            } else {
                // Playback with ads is started by the ad controller
                AdsHandler ads = this.adController.get();
                // An ad controller set earlier through setAdController is reused; otherwise the
                // first registered factory that accepts the ads data creates one.
                if (ads == null) {
                    ads = createAdController(config.adsData);
                    this.adController.set(ads);
                }

                BranovexPlayerException error;
                if (ads != null) {
                    ads.setPlayerController(this);

                    ViewGroup adContainer = ads.getAdContainer();
                    if (playerView != null && adContainer != null) {
                        playerView.getRootView().addView(adContainer);
                    }

                    try {
                        ads.attach(config, playbackPlugin, new MediaSourceLoader(this, config));
                        return;
                    } catch (Exception e) {
                        error = new BranovexPlayerException(2, 31, "Error creating media source", e, null);
                    }
                } else {
                    error = new BranovexPlayerException(2, 31, "Ad request is not supported", null, null);
                }
                // Posted so that it runs after onPostExecute has released the lock, because
                // reportError ends in releaseResources, which acquires it again.
                final BranovexPlayerException reported = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportError(reported);
                    }
                });
            }
        }
    }

    /**
     * Factories are asked in registry order, and the first non-null handler is used.
     */
    private AdsHandler createAdController(ParcelableBundle data) {
        for (int i = 0; i < AdsHandlerRegistry.getFactories().size(); i++) {
            AdsHandler handler = AdsHandlerRegistry.getFactories().get(i).createAdsHandler(data);
            if (handler != null) {
                return handler;
            }
        }

        return null;
    }

    /**
     * Created lazily from the buffer config and cleared on release, so each playback gets a new
     * control.
     */
    BufferControl getLoadControl() {
        BufferControl control = loadControl.get();
        if (control == null) {
            control = new BufferControl(getBufferConfig());
            loadControl.set(control);
        }
        return control;
    }

    /**
     * Creates the audio focus proxy for the new player. Custom audio attributes are used only when
     * the config has some that differ from the defaults; getCount maps to flags, getMode to
     * content type and getLevel to usage.
     */
    private void createAudioFocus() {
        MediaItemConfig config = buildCurrentConfig();
        AudioAttributes attributes;
        if (config != null && config.audioAttributes != null && !config.audioAttributes.equals(PlayerUtils.defaultOptions)) {
            attributes = new AudioAttributes.Builder()
                    .setFlags(config.audioAttributes.getCount())
                    .setContentType(config.audioAttributes.getMode())
                    .setUsage(config.audioAttributes.getLevel())
                    .build();
        } else {
            attributes = null;
        }

        audioFocusManager = new AudioFocusManagerProxy(exoPlayer.get(), appContext, new VolumeListener(), attributes);
    }

    /**
     * Walks the cause chain starting with e itself and returns the first instance of cls, or null.
     */
    private <T> T findCause(Throwable e, Class<T> cls) {
        while (e != null) {
            if (cls.isInstance(e)) {
                return cls.cast(e);
            }
            e = e.getCause();
        }
        return null;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public PlayerListeners getEventDispatcher() {
        return eventDispatcher;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Returns the current playback position in microseconds.
     */
    public long getPositionUs() {
        // Without a player, returns the config's start position, or 0 with no config. Otherwise
        // the content position in milliseconds times 1000, clamped at 0.
        Player player = exoPlayer.get();
        if (player == null) {
            MediaItemConfig config = playerConfig.get();
            return config != null ? config.positionUs : 0L;
        }

        long v = player.getContentPosition() * 1000L;
        return v >= 0L ? v : 0L;
    }

    /**
     * Returns the position in the current period in microseconds.
     */
    public long getPeriodPositionUs() {
        Player player = exoPlayer.get();
        if (player == null) {
            MediaItemConfig config = playerConfig.get();
            return config != null ? config.positionUs : 0L;
        }

        long v = player.getPositionInPeriod() * 1000L;
        return v >= 0L ? v : 0L;
    }

    public long getBufferedPositionUs() {
        Player player = exoPlayer.get();
        // The player works in milliseconds and this returns microseconds; 0 without a player.
        return player == null ? 0L : player.getBufferedPosition() * 1000L;
    }

    public List<RequestModifier> getRequestModifiers() {
        // Read-only views over the live lists, so callers see later changes but cannot change the
        // lists.
        return Collections.unmodifiableList(requestModifiers);
    }

    public List<ResponseModifier> getResponseModifiers() {
        return Collections.unmodifiableList(responseModifiers);
    }

    public long getBackBufferedPositionUs() {
        Player player = exoPlayer.get();
        return player == null ? 0L : player.getBackBufferedPosition() * 1000L;
    }

    public void setSecondaryDisplayMode(int mode) {
        this.secondaryDisplayMode = mode;
    }

    public int getSecondaryDisplayMode() {
        return secondaryDisplayMode;
    }

    /**
     * Duration of the current window in milliseconds, or C.TIME_UNSET without a player or with an
     * empty timeline.
     */
    public long getWindowDurationMs() {
        Player player = exoPlayer.get();
        if (player != null) {
            Timeline currentTimeline = player.getCurrentTimeline();
            if (!currentTimeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                currentTimeline.getWindow(player.getCurrentWindowIndex(), window).getDurationUs();
                return window.getDurationMs();
            }
        }
        return C.TIME_UNSET;
    }

    SourceErrorFactory getFallbackResolver() {
        return fallbackResolver;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public List<SubtitleTrack> getSubtitleTracks() {
        return trackSelection.getTextTracks();
    }

    public SubtitleStyle getSubtitleStyle() {
        return subtitleStyle;
    }

    public List<ThumbnailTrack> getThumbnailTracks() {
        return trackSelection.getThumbnailTracks();
    }

    public PlaybackConfig getTrickplayConfig() {
        return trickplayConfig;
    }

    public TrackSelectionParams getVideoSizeFilter() {
        return videoSize;
    }

    public List<VideoQuality> getVideoQualities() {
        VideoTrack track = getTrackList();
        if (track == null) {
            return Collections.emptyList();
        }
        return track.getQualities();
    }

    public VideoQuality getSelectedVideoQuality() {
        return trackSelection.getSelectedVideoTrack();
    }

    /**
     * Returns -2 if a video quality was selected manually, otherwise -1.
     */
    public int getVideoQualityMode() {
        // A kept initial selection counts as manual, as does a manual format equal to one of the
        // current qualities; a manual format that matches none counts as automatic.
        AbrConfiguration abrCfg = getAbrConfig();
        if (abrCfg.keepInitialSelection && abrCfg.initialTrackSelection != -1) {
            return -2;
        }

        Format manualFormat = abrCfg.manualSelection;
        if (manualFormat != null) {
            for (VideoQuality quality : getVideoQualities()) {
                if (VideoTrackSelection.isSameFormat(manualFormat, quality.toFormat())) {
                    return -2;
                }
            }
        }

        return -1;
    }

    public Point getMaxVideoSize() {
        TrackSelectionParams size = this.videoSize;
        return new Point(size.width, size.height);
    }

    public View getView(int id) {
        return views.get(id);
    }

    public void addView(int id, View view) {
        views.append(id, view);
        notifyComponentsAttached();
    }

    /**
     * Seeks relative to the current position. The offset is given in microseconds.
     */
    public void seekBy(long delta) {
        // Clamps the target to the content: below 0 gives 0, past a known duration gives the
        // duration, and an unknown duration leaves the target as it is. Example: at 10 s, a delta
        // of -15 s gives 0; at 50 s of 60 s, a delta of +20 s gives 60 s.
        long newPosition = getPositionUs() + delta;
        long duration = getContentDurationUs();
        if (newPosition < 0L) {
            duration = 0L;
        } else if (duration < 0L || newPosition <= duration) {
            duration = newPosition;
        }
        seekToAdjusted(duration);
    }

    /**
     * Ignored without a player. Listeners are told first, then the position goes through the
     * current mode, which in SeekTrickplay also moves the seek target.
     */
    public void seekTo(long positionUs, boolean restart) {
        Player player = exoPlayer.get();
        if (player == null) {
            return;
        }

        Logger.debug(TAG, "Seek to position " + positionUs);
        seeking = true;
        eventDispatcher.notifySeekTo(positionUs);

        AnalyticsPlugin session = analyticsSession.get();
        // Only a restarting seek is reported to analytics, and analytics then resumes once
        // playback settles.
        if (restart && session != null) {
            session.onSeekStarted(positionUs);
            pendingAnalyticsResume = true;
        }

        adTransition = false;
        playbackMode.setPosition(positionUs);

        // While playing, the analytics session opens now; while paused, it waits for the next
        // play.
        if (player.getPlayWhenReady()) {
            pendingStartMode = 0;
            openAnalyticsSession();
        } else {
            pendingStartMode = 1;
        }
    }

    /**
     * Opens a playback that is described by the given bundle.
     */
    public void openBundle(Bundle bundle) {
        // A bundle needs a non-empty INTENT_URL or adverts data. Components restore their state
        // from it before the config is built.
        if (bundle == null || (bundle.getString("INTENT_URL", "").isEmpty() && bundle.getParcelable("INTENT_ADVERTS_DATA") == null)) {
            throw new IllegalArgumentException("Bundle is null or no content url has been provided");
        }

        for (PlayerViewFactory.PlayerViewListener component : components) {
            if (component instanceof AnalyticsPlugin && analyticsDisabled) {
                continue;
            }
            try {
                component.onRestoreState(this, bundle);
            } catch (Exception e) {
                Logger.error(TAG, "Error while delegating open bundle to player controller component for " + component.getClass() + ": " + e.getMessage(), e);
            }
        }

        // Display mode and HD filter come from the bundle, with the current values as fallback.
        MediaItemConfig config = new MediaItemConfig.SafeCast(bundle).build();
        setSecondaryDisplayMode(bundle.getInt("INTENT_SECONDARY_DISPLAY", getSecondaryDisplayMode()));
        setHdContentFilter(bundle.getInt("INTENT_HD_CONTENT_FILTER", hdContentFilter));
        openPlayer(config);
    }

    /**
     * Rebuilds the config from a saved bundle, lets the transformer replace it when it returns
     * non-null, and opens it; with pauseOnHdmiDisconnect set, playback is paused right after
     * opening.
     */
    protected void restartWithBundle(Bundle state, ConfigTransformer transformer) {
        MediaItemConfig config = new MediaItemConfig.SafeCast(state).build();
        if (transformer != null) {
            MediaItemConfig updated = transformer.transformSource(config);
            if (updated != null) {
                Logger.info(TAG, "Updated config before restart");
                config = updated;
            }
        }

        openPlayer(config);
        if (config.pauseOnHdmiDisconnect) {
            Logger.info(TAG, "Pausing on HDM disconnected");
            pausePlayback();
        }
    }

    /**
     * Sets the player's video surface or <code>null</code> to remove
     * an existing surface.
     */
    public void setVideoSurface(Surface playerSurface) {
        // The field keeps the surface so that releaseResources can preserve it.
        ExoPlayer player = exoPlayer.get();
        this.playerSurface = playerSurface;
        if (player != null) {
            List<PlayerMessage> messages = new ArrayList<>();
            for (Renderer renderer : renderers) {
                if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                    messages.add(player.createMessage(renderer).setType(C.MSG_SET_SURFACE).setPayload(playerSurface).send());
                }
            }

            // Clearing the surface waits until each video renderer has received the message, so
            // the caller can let go of the old surface once this returns. An interrupt ends the
            // wait and restores the thread's interrupt flag.
            if (playerSurface == null) {
                try {
                    for (PlayerMessage message : messages) {
                        message.blockUntilDelivered();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Only the parameter is reset here: with a player, pendingSurface ends up null while
            // the field keeps the surface; without one, the surface waits in pendingSurface for
            // initializePlayer.
            playerSurface = null;
        }
        pendingSurface = playerSurface;
    }

    public void setAnalyticsMeta(AnalyticsMeta meta) {
        this.analyticsMeta = meta;
    }

    void setAdController(AdsHandler controller) {
        adController.set(controller);
    }

    /**
     * A manager already in the list is not added again.
     */
    public void addDrmListener(ExtendedDrmSessionManager manager) {
        if (!drmSessions.contains(manager)) {
            drmSessions.add(manager);
        }
    }

    public void setDataProvider(HeaderDataSourceFactory provider) {
        dataProvider.set(provider);
    }

    void setPlaybackInfo(NetworkConfiguration playback) {
        // null restores the SDK default network configuration.
        this.playbackInfo = playback == null ? PlayerUtils.dataSourceHelper : playback;
    }

    public void addRequestModifier(RequestModifier modifier) {
        requestModifiers.add(modifier);
    }

    public void addResponseModifier(ResponseModifier modifier) {
        responseModifiers.add(modifier);
    }

    public void addListener(PlayerStateListener listener) {
        eventDispatcher.addListener(listener);
    }

    public void addListener(PlayerEventListener listener) {
        eventDispatcher.addListener(listener);
    }

    public void setFallbackResolver(SourceErrorFactory factory) {
        fallbackResolver = factory;
    }

    public void addListener(LoadEventListener listener) {
        eventDispatcher.addListener(listener);
    }

    public void addListener(TimelineListener listener) {
        eventDispatcher.addListener(listener);
    }

    /**
     * Called when the display info has changed. Playback is stopped if the
     * connected displays are not permitted for the current stream.
     */
    void onDisplayInfoChanged(DisplayInfo displayInfo) {
        // A display that is not permitted saves the state once, hides the view, pauses and reports
        // error 17, which releases the player. When displays are permitted again, the saved state
        // is reopened and cleared only if reopening succeeds.
        Logger.debug(TAG, "Display information changed: " + displayInfo.toString());

        MediaItemConfig config = playerConfig.get();
        if (!DisplayHelper.checkDisplayUsage(displayInfo, getSecondaryDisplayMode(), config != null ? config.drmConfiguration : null)) {
            Logger.warn(TAG, "Secondary display not permitted");
            if (savedDisplayState == null) {
                Logger.info(TAG, "Saving secondary display state");
                savedDisplayState = new Bundle();
                saveState(savedDisplayState);
            }

            PlayerView view = this.playerView;
            if (view != null) {
                view.setVisible(false);
            }

            pausePlayback();
            eventDispatcher.notifyDisplayChanged(displayInfo, false);
            reportError(new BranovexPlayerException(2, 17, "Secondary display not permitted", null, null));
        } else {
            eventDispatcher.notifyDisplayChanged(displayInfo, true);
            PlayerView view = this.playerView;
            if (view != null) {
                view.setVisible(true);
            }

            if (savedDisplayState != null) {
                try {
                    Logger.debug(TAG, "Display state changed, resuming playback");
                    openBundle(savedDisplayState);
                    savedDisplayState = null;
                } catch (Exception e) {
                    Logger.error(TAG, "Error while resuming playback: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Ignored without an engine or while an ad plays; the catalog is set as forced selection
     * before the override.
     */
    public void setAudioTrack(AudioTrack audioTrack) {
        PlaybackEngine playbackEngine = rendererSink.get();
        if (playbackEngine != null && !analyticsCallbacks.isPlaying()) {
            playbackEngine.setForcedSelection(trackSelection);
            playbackEngine.setAudioOverride(audioTrack);
            selectedAudioTrack = audioTrack;
        }
    }

    public void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        PlaybackEngine renderer = rendererSink.get();
        if (renderer != null && !analyticsCallbacks.isPlaying()) {
            renderer.setForcedSelection(trackSelection);
            renderer.setSubtitleOverride(subtitleTrack);
            selectedSubtitle = subtitleTrack;
        }
    }

    public void addTrack(ThumbnailTrack thumbnailTrack) {
        trackSelection.addThumbnailTrack(thumbnailTrack);
    }

    /**
     * Selects a new video quality. Passing <code>null</code> enables
     * the automatic bitrate selection.
     */
    public void setVideoQuality(VideoQuality videoQuality) {
        // Ignored without an engine or during an ad. The kept initial track is cleared, so
        // getVideoQualityMode reports manual only through the manual format; null clears that
        // format and returns to automatic selection.
        PlaybackEngine renderer = rendererSink.get();
        if (renderer != null && !analyticsCallbacks.isPlaying()) {
            AbrConfiguration.AbrConfigurationBuilder builder = getAbrConfig().buildUpon();
            builder.setInitialTrack(-1, false);
            builder.setManualFormat(videoQuality == null ? null : videoQuality.toFormat());
            setAbrConfig(builder.build());

            renderer.setForcedSelection(trackSelection);
            renderer.refresh();
        }
    }

    public void setAbrConfig(AbrConfiguration config) {
        this.abrConfig.set(config);
    }

    public void addListener(MediaEventListener listener) {
        eventDispatcher.addListener(listener);
    }

    /**
     * A null maximum falls back to the SDK default render mode. An existing engine is updated at
     * once; otherwise initializePlayer applies the stored limits.
     */
    public void setVideoSizeLimits(TrackSelectionParams maxSize, TrackSelectionParams minSize) {
        this.videoSize = maxSize == null ? PlayerSDK.defaultRenderMode : maxSize;
        this.fallbackVideoSize = minSize;

        PlaybackEngine renderer = rendererSink.get();
        if (renderer != null) {
            renderer.setBitrateRanges(this.videoSize, minSize);
        }
    }

    public void addListener(MediaChunkListener listener) {
        eventDispatcher.addListener(listener);
    }

    public void addListener(VideoListener listener) {
        eventDispatcher.addListener(listener);
    }

    /**
     * Copies into the existing instance, so references from getLiveConfig stay current; null
     * copies the SDK defaults.
     */
    public void setLiveConfig(LiveConfiguration config) {
        LiveConfiguration newConfig = config == null ? PlayerUtils.sessionTracker : config;
        this.liveConfig.copyFrom(newConfig);
    }

    /**
     * Same copy-in rule as setLiveConfig; an existing load control is reconfigured at once.
     */
    public void setBufferConfig(BufferConfiguration config) {
        if (config == null) {
            config = PlayerUtils.currentPlayer;
        }
        this.bufferConfig.copyFrom(config);
        BufferControl control = loadControl.get();
        if (control != null) {
            control.configure(config);
        }
    }

    public void addListener(MetadataListener listener) {
        eventDispatcher.addListener(listener);
    }

    /**
     * Stored, so a subtitle output created later in initializePlayer also receives it.
     */
    public void setSubtitleStyle(SubtitleStyle style) {
        subtitleStyle = style;
        SubtitlesRendererHandle output = subtitleOutput;
        if (output != null) {
            output.setStyle(style);
        }
    }

    void onAudioFormatChanged(Format newFormat, int trigger, long periodPositionMs) {
        Logger.debug(TAG, "Audio format changed triggered: " + PlayerUtils.switchReasonToString(trigger) + ". " +
                "New format:" + newFormat.codecs + " " + newFormat.language + " " +
                newFormat.sampleRate + " " + newFormat.bitrate);
        eventDispatcher.notifyAudioFormatChanged(newFormat, trigger, periodPositionMs);
    }

    /**
     * Passes new init data to every DRM manager; the first failure stops the loop, a provisioning
     * failure becomes error 32 and any other failure error 19. Both inputs null is also error 19.
     */
    void requestLicenses(DrmInitData sessionInitData, DrmInitData trackInitData) throws BranovexPlayerException {
        if (sessionInitData == null && trackInitData == null) {
            throw new BranovexPlayerException(2, 19, "No DRM init data found!", null);
        }

        for (ExtendedDrmSessionManager m : drmSessions) {
            try {
                m.onInitDataChanged(sessionInitData, trackInitData);
            } catch (ProvisionHelper.ProvisionException e) {
                throw new BranovexPlayerException(2, 32, "Error during provisioning: " + e.getMessage(), e);
            } catch (Exception e) {
                throw new BranovexPlayerException(2, 19, "Error while fetching licenses: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The track is added to the catalog as selected, and buildMediaSource includes it when the
     * media source is built.
     */
    public void addExternalSubtitle(String url, String mimeType, String lang, String name) {
        SubtitleTrack track = new SubtitleTrack();
        track.setUrl(url);
        track.setMimeType(mimeType);
        track.setLanguage(lang);
        track.setLabel(name);
        setExtraSubtitle(track);
    }

    /**
     * Takes effect at once by switching the PlaybackMode.
     */
    public void setTrickplayEnabled(boolean enabled) {
        this.trickplayEnabled = enabled;
        updateTrickplayMode();
    }

    /**
     * An invalid config is refused with a warning and false; an accepted config replaces the
     * current one and the mode is updated.
     */
    public boolean setTrickplayConfig(PlaybackConfig config) {
        if (!isValidTrickplay(config)) {
            Logger.warn(TAG, "Refusing to apply invalid TrickplayConfiguration with speed=" + config.playbackRate + ", speedupMode=" + config.mode);
            return false;
        }
        if (config != null) {
            this.trickplayConfig = config;
        }
        updateTrickplayMode();
        return true;
    }

    public VideoTrack getTrackList() {
        return videoTrack;
    }

    /**
     * C.TIME_UNSET unless a media source exists and the stream is live.
     */
    public long getLiveEdge(boolean updateIfNecessary) {
        if (mediaSource != null && isLiveStream()) {
            return mediaSource.getLiveEdge(updateIfNecessary);
        }
        return C.TIME_UNSET;
    }

    protected DrmConfiguration getDrmConfiguration(MediaItemConfig config) {
        return config.drmConfiguration;
    }

    /**
     * Wraps the shared data provider with the request and response modifiers and the network
     * configuration for one track type.
     */
    HeaderDataSourceFactory createDataSourceFactory(int trackType) {
        return new ModifyingDataSourceFactory(getDataProviderOrCreate(), trackType, requestModifiers, responseModifiers, getPlaybackInfo());
    }

    /**
     * Returns the active {@link AbrConfiguration}.
     */
    public AbrConfiguration getAbrConfig() {
        // Created lazily with builder defaults and stored, so later calls return the same instance
        // until setAbrConfig replaces it.
        AbrConfiguration config = this.abrConfig.get();
        if (config == null) {
            config = new AbrConfiguration.AbrConfigurationBuilder().build();
            this.abrConfig.set(config);
        }

        return config;
    }

    /**
     * @param volume The volume multiplier to apply to any playback audio samples.
     */
    public void setVolume(float volume) {
        // The value is stored even without a player, and initializePlayer sends it later.
        this.volume = volume;

        ExoPlayer player = exoPlayer.get();
        if (player != null) {
            AudioFocusManagerProxy focusManager = audioFocusManager;
            if (focusManager != null) {
                // Scaled by the focus multiplier: 0.5 with a multiplier of 0.2 sends 0.1 to each
                // audio renderer. Without a focus manager nothing is sent.
                float scaledVolume = volume * focusManager.getVolumeMultiplier();
                for (Renderer renderer : renderers) {
                    if (renderer.getTrackType() == C.TRACK_TYPE_AUDIO) {
                        player.createMessage(renderer).setType(C.MSG_SET_VOLUME).setPayload(scaledVolume).send();
                    }
                }
            }
        }
    }

    /**
     * Seeks to the given position, adjusted by the ad controller if one is active.
     */
    public void seekToAdjusted(long position) {
        // With an ad controller, the position is mapped through its ad offset; the seek is always
        // a restarting one.
        AdsHandler ads = adController.get();
        seekTo(ads != null ? ads.getAdOffset(position) : position, true);
    }

    public void reopen(Bundle state) {
        openBundle(state);
    }

    public void removeRequestModifier(RequestModifier modifier) {
        requestModifiers.remove(modifier);
    }

    public void removeResponseModifier(ResponseModifier modifier) {
        responseModifiers.remove(modifier);
    }

    public void removeListener(PlayerStateListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public void removeListener(PlayerEventListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public void removeListener(LoadEventListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public void removeListener(TimelineListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public void removeListener(MediaEventListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public void removeListener(MediaChunkListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public void removeListener(VideoListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public void removeListener(MetadataListener listener) {
        eventDispatcher.removeListener(listener);
    }

    void onVideoFormatChanged(Format newFormat, int trigger, long periodPositionMs) {
        Logger.debug(TAG, "Video format change triggered: " + PlayerUtils.switchReasonToString(trigger) + ". " +
                "New format:" + newFormat.codecs + " " + newFormat.width + "x" + newFormat.height + " " + newFormat.bitrate);
        VideoQuality quality = trackSelection.findVideoTrack(newFormat);
        eventDispatcher.notifyVideoFormatChanged(newFormat, trigger, periodPositionMs, quality);
    }

    public float getVolumeLevel() {
        return volume;
    }

    public MetadataProvider getMetadataProvider() {
        return analyticsHolder;
    }

    /**
     * Reports the current period to timeline listeners when the reason is 0 or the period index
     * differs from the last one seen.
     */
    void setRequestedTrackIndex(int reason) {
        Player player = exoPlayer.get();
        if (player != null) {
            int periodIndex = player.getCurrentPeriodIndex();
            // The index is updated even without timeline listeners, so a later change is still
            // detected correctly.
            if (reason == 0 || periodIndex != lastPeriodIndex) {
                lastPeriodIndex = periodIndex;
                if (!eventDispatcher.getTimelineListeners().isEmpty()) {
                    Timeline timeline = player.getCurrentTimeline();
                    if (!timeline.isEmpty()) {
                        Timeline.Period period = new Timeline.Period();
                        eventDispatcher.notifyPeriodChanged(timeline.getPeriod(player.getCurrentPeriodIndex(), period, true));
                    }
                }
            }
        }
    }

    /**
     * Seeks to the given position in the current period.
     */
    public void seekToAbsolute(long position) {
        // Turns a position within the current period into a content position. Example: 2 s into a
        // period at content position 62 s, a target of 10 s gives a delta of 8 s and a seek to 70
        // s.
        long delta = position - getPeriodPositionUs();
        seekToAdjusted(getPositionUs() + delta);
    }

    /**
     * Opens the given configuration for playback. The controller
     * must be released before a new configuration can be opened.
     */
    public void openPlayer(MediaItemConfig config) {
        // The permit taken here is released by prepareBackend or by an early exit; a second open
        // fails while the first still holds it or while a config is set.
        if (!lock.tryAcquire()) {
            Logger.warn(TAG, "The current controller should be released first");
            return;
        }

        if (playerConfig.get() != null) {
            Logger.warn(TAG, "The current controller should be released first");
            lock.release();
            return;
        }

        // A config is valid with a non-empty content URL, or with no URL but ads data. Example: an
        // empty URL is refused, while a null URL with ads data is accepted.
        if (config != null && (config.contentUrl != null || config.adsData != null)
                && (config.contentUrl == null || !config.contentUrl.isEmpty())) {
            // Stored first, because later steps such as the trickplay setup read it.
            playerConfig.set(config);
            playbackMode = new NormalPlayback();
            setSecondaryDisplayMode(config.secondaryDisplayMode);
            openRequestParams(config);
            addSideloadedTracks(config);
            adTransition = false;
            setPlaybackSpeedInternal(1.0f);
            catchupSpeed = 1.0f;
            volume = config.volume;
            trackSelectionDisabled = false;

            // Content and DRM details are attached to tracing as attributes of this playback.
            Tracer.setAttribute("CL-Playback-URL", config.contentUrl);
            DrmConfiguration drmConfiguration = config.drmConfiguration;
            if (drmConfiguration != null) {
                Tracer.setAttribute("CL-DRM-URL", drmConfiguration.licenseUrl);
                Tracer.setAttribute("CL-DRM-Offline-Id", config.drmConfiguration.licenseUrl);
                if (config.drmConfiguration instanceof DrmTodayConfiguration) {
                    DrmTodayConfiguration dtConfig = (DrmTodayConfiguration) config.drmConfiguration;
                    Tracer.setAttribute("CL-DRM-RequestID", dtConfig.requestToken);
                    Tracer.setAttribute("CL-DRM-AssetID", dtConfig.assetId);
                    Tracer.setAttribute("CL-DRM-VariantID", dtConfig.variantId);
                    Tracer.setAttribute("CL-DRM-Type", dtConfig.drmScheme.toString());
                    Tracer.setAttribute("CL-DRM-Audio-Type", dtConfig.fallbackScheme.toString());
                    Tracer.setAttribute("CL-DRM-Device-Level", dtConfig.getSecurityLevel().toString());
                }
            }

            if (config.analyticsMeta != null) {
                setAnalyticsMeta(config.analyticsMeta);
            }

            // Components get onPlaybackConfigured only for a new analytics session. A session
            // kept across an HDMI restart is reused as it is.
            if (analyticsSession.get() == null) {
                // Analytics components are gathered into a new AnalyticsSession; with analytics
                // disabled they are neither configured nor collected.
                List<AnalyticsPlugin> sources = new ArrayList<>();
                for (PlayerViewFactory.PlayerViewListener component : components) {
                    boolean isAnalytics = component instanceof AnalyticsPlugin;
                    if (isAnalytics && !analyticsDisabled) {
                        sources.add((AnalyticsPlugin) component);
                    }
                    if (isAnalytics && analyticsDisabled) {
                        continue;
                    }
                    try {
                        component.onPlaybackConfigured(this, config);
                    } catch (Exception e) {
                        Logger.error(TAG, "Error while delegating open state to player controller component for " + component.getClass() + ": " + e.getMessage(), e);
                    }
                }

                pendingAnalyticsResume = false;
                if (!analyticsDisabled) {
                    analyticsSession.set(new AnalyticsSession(sources));
                }
            }

            // The config decides whether analytics opens in prepareBackend or at the first play.
            pendingStartMode = config.analyticsStartMode;
            videoSize = config.videoSizeFilter;

            // A non-empty maximum video size narrows the config's size filter and makes it not
            // forced.
            if (!PlayerUtils.emptyPoint.equals(config.maxVideoSize)) {
                Logger.info(TAG, "Using video size filter with width = " + config.maxVideoSize.x + " height = " + config.maxVideoSize.y);
                TrackSelectionParams.Builder videoSizeBuilder = new TrackSelectionParams.Builder(videoSize);
                videoSizeBuilder.maxWidth(config.maxVideoSize.x);
                videoSizeBuilder.maxHeight(config.maxVideoSize.y);
                videoSizeBuilder.setForced(false);
                videoSize = videoSizeBuilder.build();
            }

            // Each setter stores or copies one part of the config; a null part falls back to the
            // SDK defaults.
            setAbrConfig(config.abrConfig);
            setBufferConfig(config.bufferConfiguration);
            setLiveConfig(config.liveConfiguration);
            setPlaybackInfo(config.networkConfig);
            trickplayEnabled = config.trickplayEnabled;
            setTrickplayConfig(config.trickplayConfig);
            updateDashRequestModifier(config);
            // prepareBackend releases the permit taken at the start of this method.
            prepareBackend();
            return;
        }

        lock.release();
        throw new IllegalArgumentException("Player Configuration is null or no content url has been provided");
    }

    /**
     * Carries position, volume, a manual video quality and the audio and subtitle languages of the
     * running playback into a replacement config; without a current config, the new one is
     * returned unchanged.
     */
    private MediaItemConfig mergePlaybackSettings(MediaItemConfig newConfig) {
        MediaItemConfig oldConfig = buildCurrentConfig();
        if (oldConfig == null) {
            Logger.error(TAG, "Can't apply current playback settings");
            return newConfig;
        }

        MediaItemConfig.SafeCast b = new MediaItemConfig.SafeCast(newConfig);
        b.setPosition(oldConfig.positionUs);
        b.setVolume(oldConfig.volume);

        // Keep a manually selected video quality
        if (getVideoQualityMode() == -2) {
            VideoQuality quality = getSelectedVideoQuality();
            if (quality != null) {
                AbrConfiguration.AbrConfigurationBuilder builder = getAbrConfig().buildUpon();
                builder.setManualFormat(quality.toFormat());
                b.setAbrConfig(builder.build());
            }
        }

        // Languages are copied only when a track is selected and has one; otherwise the new config
        // keeps its own.
        AudioTrack audioTrack = selectedAudioTrack;
        String lang = null;
        String audioLanguage;
        if (audioTrack != null) {
            audioLanguage = audioTrack.getLanguage();
        } else {
            audioLanguage = null;
        }
        if (audioLanguage != null) {
            b.setAudioLanguage(audioLanguage);
        }

        SubtitleTrack subtitle = this.selectedSubtitle;
        if (subtitle != null) {
            lang = subtitle.getLanguage();
        }
        if (lang != null) {
            b.setSubtitleLanguage(lang);
        }

        return b.build();
    }

    /**
     * Needs both analytics meta and a session; a session without meta is logged and traced but not
     * started.
     */
    private void openAnalyticsSession() {
        AnalyticsMeta meta = getAnalyticsMeta();
        AnalyticsPlugin session = analyticsSession.get();
        if (meta != null && session != null) {
            session.startSession(this, meta);
        } else if (session != null) {
            Logger.warn(TAG, "Analytics plugin registered, but not meta-data specified! Unable to initialize Analytics session!");
            Tracer.log(TAG, "Analytics plugin registered, but not meta-data specified! Unable to initialize Analytics session!");
        }
    }

    boolean hasConfigUpdater() {
        return this.configUpdater != null;
    }

    public PlaybackController getAnalyticsCallbacks() {
        return analyticsCallbacks;
    }

    public void setHdContentFilter(int hdContentFilter) {
        this.hdContentFilter = hdContentFilter;
    }

    /**
     * Replaces the previous injector, so only the newest config's headers and query parameters are
     * added.
     */
    void openRequestParams(MediaItemConfig config) {
        RequestParamsInjector previous = requestParamsInjector;
        if (previous != null) {
            removeRequestModifier(previous);
        }
        requestParamsInjector = new RequestParamsInjector(config);
        addRequestModifier(requestParamsInjector);
    }

    public void setAnalyticsDisabled(boolean disabled) {
        analyticsDisabled = disabled;
    }

    public boolean isVideoRenderersDisabled() {
        return videoRenderersDisabled;
    }

    AdsHandler getAdController() {
        return adController.get();
    }

    /**
     * False without a config.
     */
    public boolean isHdContentAllowed() {
        MediaItemConfig config = playerConfig.get();
        return config != null && SecurityFlagUtils.isAllowed(hdContentFilter, config.drmConfiguration);
    }

    public AudioTrack getSelectedAudioTrack() {
        return selectedAudioTrack;
    }

    /**
     * A configured latency of -1 means none is set.
     */
    boolean hasLiveEdgeDelay() {
        return getLiveConfig() != null && getLiveConfig().liveEdgeLatencyMs != -1;
    }

    public List<AudioTrack> getAudioTracks() {
        return trackSelection.getAudioTracks();
    }

    public SubtitleTrack getSelectedSubtitle() {
        return selectedSubtitle;
    }

    /**
     * Returns whether the playback starts or continues without an explicit play command.
     */
    public boolean isAutoPlayEnabled() {
        // An explicit play or pause since the last release wins over the config's autoPlay.
        MediaItemConfig config = playerConfig.get();
        Boolean requested = this.playRequested;
        return requested != null ? requested.booleanValue() : config != null && config.autoPlay;
    }

    /**
     * Wanting to play counts even while buffering; only the ended state gives false.
     */
    public boolean isPlaying() {
        Player player = exoPlayer.get();
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public BufferConfiguration getBufferConfig() {
        return bufferConfig;
    }

    public boolean isTrickplayEnabled() {
        return trickplayEnabled;
    }

    /**
     * Adds config headers and query parameters by request type: 0 uses the manifest set, 1 the
     * segment set, and any other type is left untouched.
     */
    private static final class RequestParamsInjector implements RequestModifier {
        private final MediaItemConfig config;

        RequestParamsInjector(MediaItemConfig config) {
            this.config = config;
        }

        @Override
        public HttpRequest modify(HttpRequest request) {
            int dataType = request.dataType;
            Bundle headers = null;
            Bundle params;
            if (dataType == 0) {
                headers = config.manifestHeaders;
                params = config.manifestQueryParams;
            } else if (dataType == 1) {
                headers = config.segmentHeaders;
                params = config.segmentQueryParams;
            } else {
                params = null;
            }

            if (headers != null) {
                for (String key : headers.keySet()) {
                    request.headers.put(key, headers.getString(key));
                }
            }

            // Parameters are appended to the request URI's existing query.
            if (params != null) {
                Uri.Builder uriBuilder = request.getUri().buildUpon();
                for (String key : params.keySet()) {
                    uriBuilder.appendQueryParameter(key, params.getString(key));
                }
                request.setUri(uriBuilder.build());
            }

            return request;
        }
    }

    /**
     * Goes through the mode, so in seek trickplay it stops the seek loop instead of pausing the
     * player.
     */
    public void pausePlayback() {
        playbackMode.pause();
    }

    /**
     * Buffered position converted to microseconds, minus the current position.
     */
    public long getBufferedDurationUs() {
        Player player = exoPlayer.get();
        return player == null ? 0L : player.getBufferedPosition() * 1000L - getPositionUs();
    }

    public void startPlayback() {
        playbackMode.play();
    }

    ConfigTransformer getConfigUpdater() {
        return configUpdater;
    }

    /**
     * Called with the permit from openPlayer held, and releases it on every path before the open
     * goes on.
     */
    @SuppressLint("WrongConstant")
    protected void prepareBackend() {
        MediaItemConfig config = playerConfig.get();
        if (config == null) {
            lock.release();
            Logger.warn(TAG, "No playback state available, unable to prepare player!");
            return;
        }

        Logger.info(TAG, "Initializing player backend for: " + config.contentUrl);
        Logger.info(TAG, "" + getBufferConfig());
        Logger.info(TAG, "" + getLiveConfig());
        RendererFactory plugin = getPlaybackPlugin(config);
        if (plugin != null) {
            // Analytics opens here unless it is deferred until play.
            if (pendingStartMode == 0) {
                openAnalyticsSession();
            }
            // The permit is given back before the task runs, and onPostExecute takes it again.
            lock.release();
            openTask = new OpenTask(plugin);
            openTask.execute();
        } else {
            lock.release();
            reportError(new BranovexPlayerException(2, 11, "No playback plugin is found", null));
        }
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Returns the configuration of the current playback, including the
     * current position and track selections, or <code>null</code>.
     */
    public MediaItemConfig buildCurrentConfig() {
        // Copy of the open config updated with the live position, selections, play state and
        // volume and the current ABR, buffer, live, network and size settings; null when nothing
        // is open.
        MediaItemConfig config = playerConfig.get();
        if (config == null) {
            return null;
        }

        AudioTrack audioTrack = selectedAudioTrack;
        // A track set aside by muting counts as the selection.
        if (pendingAudioTrack != null) {
            audioTrack = pendingAudioTrack;
        }
        int videoGroup = resolveTrackGroup(videoTrack, config.videoGroupIndex);
        MediaItemConfig.SafeCast builder = config.buildUpon();
        builder.setPosition(getPositionUs());
        builder.setAudioGroupIndex(resolveTrackGroup(audioTrack, config.audioGroupIndex));
        builder.setAudioTrackIndex(resolveTrackIndex(audioTrack, config.audioTrackIndex));
        builder.setSubtitleGroupIndex(resolveTrackGroup(selectedSubtitle, config.subtitleGroupIndex));
        builder.setSubtitleTrackIndex(resolveTrackIndex(selectedSubtitle, config.subtitleTrackIndex));
        // Auto-play is set to whether playback is running now, so a restore resumes or stays
        // paused the same way.
        builder.setAutoPlay(isPlaying());
        builder.setVolume(getVolumeLevel());
        builder.setVideoGroupIndex(videoGroup);
        builder.setAnalyticsStartMode(pendingStartMode);
        builder.setAbrConfig(getAbrConfig());
        builder.setBufferConfig(getBufferConfig());
        builder.setLiveConfig(getLiveConfig());
        builder.setNetworkConfiguration(getPlaybackInfo());
        builder.setVideoSizeFilter(getVideoSizeFilter());
        // A maximum video size is written back only if the original config had one.
        if (!PlayerUtils.emptyPoint.equals(config.maxVideoSize)) {
            builder.setMaxVideoSize(getMaxVideoSize());
        }
        return builder.build();
    }

    /**
     * Stores the current playback state in the given bundle.
     *
     * @return <code>true</code> if a playback was active and its state was stored.
     */
    public boolean saveState(Bundle state) {
        // Nothing is written when no playback is open.
        MediaItemConfig current = buildCurrentConfig();
        if (current != null) {
            current.save(state);
            state.putInt("INTENT_HD_CONTENT_FILTER", hdContentFilter);
            state.putInt("INTENT_SECONDARY_DISPLAY", secondaryDisplayMode);
            state.putBoolean(INTENT_ENABLE_LOOPING, isLooping());
            state.putParcelable("INTENT_BUFFER_CONFIGURATION", getBufferConfig());
            state.putParcelable("INTENT_LIVE_CONFIGURATION", getLiveConfig());

            HeaderDataSourceFactory dataSourceFactory = getDataProviderOrCreate();
            Map<String, String> params = dataSourceFactory.getQueryParams();
            // Query parameters and headers are stored only when there are any.
            if (params.size() > 0) {
                Bundle queryParams = new Bundle();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    queryParams.putString(entry.getKey(), entry.getValue());
                }
                state.putBundle("INTENT_QUERY_PARAMS_BUNDLE", queryParams);
            }

            Map<String, String> headers = dataSourceFactory.getRequestProperties();
            if (headers.size() > 0) {
                Bundle headerParams = new Bundle();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    headerParams.putString(entry.getKey(), entry.getValue());
                }
                state.putBundle("INTENT_HEADER_PARAMS_BUNDLE", headerParams);
            }

            // Only enabled external subtitles are saved, each as URL, MIME type, language and
            // name.
            saveTracks(state, trackSelection.getEnabledTextTracks());
            state.putParcelable("INTENT_ABR_CONFIGURATION", getAbrConfig());
            AnalyticsMeta meta = getAnalyticsMeta();
            if (meta != null) {
                state.putParcelable("INTENT_ANALYTICS_DATA", meta);
            }

            return true;
        }

        return false;
    }

    private void saveTracks(Bundle state, List<SubtitleTrack> subtitles) {
        if (subtitles.size() > 0) {
            ArrayList<Bundle> list = new ArrayList<>();
            for (SubtitleTrack s : subtitles) {
                Bundle b = new Bundle();
                b.putString("INTENT_SUBTITLE_URL", s.getUrl());
                b.putString("INTENT_SUBTITLE_MIME_TYPE", s.getMimeType());
                b.putString("INTENT_SUBTITLE_LANGUAGE", s.getLanguage());
                b.putString("INTENT_SUBTITLE_NAME", s.getLabel());
                list.add(b);
            }

            state.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", list);
        }
    }

    /**
     * Disables or re-enables the video renderers, e.g. while the display is shared.
     */
    public void setVideoRenderersDisabled(boolean disabled) {
        // Acts only on a real change while an engine exists; otherwise the flag stays as it is.
        PlaybackEngine renderer = rendererSink.get();
        if (videoRenderersDisabled != disabled && renderer != null) {
            this.videoRenderersDisabled = disabled;
            if (disabled) {
                // Disabling drops the video surface synchronously and then sends a placeholder
                // video format with trigger 2 and no quality.
                applyRendererFilter(renderer, renderers, C.TRACK_TYPE_VIDEO, false);
                setVideoSurface(null);

                // Report an empty video format so views can drop the last frame
                Format format = Format.createVideoSampleFormat("", "video/mp4", null, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null, null);
                eventDispatcher.notifyVideoFormatChanged(format, 2, TimeUtils.usToMs(getPositionUs()), null);
            } else {
                applyRendererFilter(renderer, renderers, C.TRACK_TYPE_VIDEO, true);
                // Re-enabling posts a notifier to the main handler.
                mainHandler.post(new TrackSelectionChangedNotifier(this));
            }
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public AnalyticsMeta getAnalyticsMeta() {
        return analyticsMeta;
    }

    /**
     * Called periodically while watching a live stream to keep the playback
     * close to the live edge.
     */
    final void onLiveEdgeTick() {
        // Keeps a live playback near its edge, based on how far the buffer runs ahead of the
        // position. SPEED mode speeds up once that exceeds the upper threshold and returns to 1 at
        // or below the lower one, or when it turns negative; SEEK mode jumps to the live edge. It
        // runs again every 500 ms while catchup is configured.
        Player player = exoPlayer.get();
        if (player == null) {
            return;
        }

        CatchupConfiguration catchupConfig = getLiveConfig().catchupConfiguration;
        if (catchupConfig.type == CatchupConfiguration.CatchupType.NONE) {
            return;
        }

        if (getPlaybackState() == PlaybackState.Playing) {
            // Difference between the buffered position and the playback position
            long diff = getBufferedPositionUs() / 1000L - player.getCurrentPosition();

            switch (catchupConfig.type) {
                case SPEED:
                    // A speed chosen by the user wins; catchup only records that it is no longer
                    // active.
                    if (playbackSpeed != 1.0f) {
                        catchupSpeed = 1.0f;
                        break;
                    }
                    if (diff > 0L) {
                        // Example: upper 10,000 ms, lower 2,000 ms, coefficient 1.2. A buffer
                        // 12,000 ms ahead switches to 1.2, and one that drops to 1,500 ms switches
                        // back to 1.
                        if (diff > catchupConfig.upperTimeThresholdMs && catchupSpeed == 1.0f) {
                            catchupSpeed = catchupConfig.speedCoefficient;
                            player.setPlaybackParameters(createPlaybackParameters(catchupSpeed));
                            Logger.debug(TAG, "Performing live edge catchup: Speedup");
                        } else if (diff <= catchupConfig.lowerTimeThresholdMs && catchupSpeed != 1.0f) {
                            catchupSpeed = 1.0f;
                            player.setPlaybackParameters(createPlaybackParameters(1.0f));
                            Logger.debug(TAG, "Speedup completed");
                        }
                    } else if (diff < 0L && catchupSpeed != 1.0f) {
                        catchupSpeed = 1.0f;
                        player.setPlaybackParameters(createPlaybackParameters(1.0f));
                        Logger.debug(TAG, "Speedup completed");
                    }
                    break;
                case SEEK:
                    // Seeks through seekToAbsolute, which treats the live edge as a position in
                    // the current period.
                    if (diff > 0L && diff > catchupConfig.upperTimeThresholdMs) {
                        Logger.debug(TAG, "Performing live edge catchup: Seeking");
                        seekToAbsolute(getLiveEdge());
                    }
                    break;
                default:
                    break;
            }
        }

        // Reposted every 500 ms while a player exists and catchup is configured; releaseResources
        // removes the callback.
        catchupRunning = true;
        getMainHandler().postDelayed(catchupChecker, 500L);
    }

    /**
     * Releases the current playback and keeps the controller reusable.
     */
    public synchronized void releasePlayer() {
        // Full release: besides releaseResources, it drops the analytics session, the deferred
        // analytics start and any pending HDMI restore.
        releaseResources();
        analyticsSession.set(null);
        pendingStartMode = 0;
        pendingHdmiRestore = false;
        pendingRestoreState = null;
    }

    /**
     * Created lazily and kept until destroy, so the headers and query parameters it holds survive
     * releases.
     */
    public HeaderDataSourceFactory getDataProviderOrCreate() {
        HeaderDataSourceFactory provider = dataProvider.get();
        if (provider == null) {
            provider = new PlayerDataSourceFactory(getContext(), new TransferEventForwarder(this), this);
            dataProvider.set(provider);
        }

        return provider;
    }

    /**
     * Tears down the player and per-playback state but keeps the analytics session and HDMI
     * restore state, which releasePlayer drops.
     */
    protected synchronized void releaseResources() {
        try {
            // Waits for an open in progress; an interrupt abandons the release.
            lock.acquire();
        } catch (InterruptedException e) {
            Logger.error(TAG, "Exception during release: " + e.getMessage());
            return;
        }

        // The mode detaches while the player still exists, so SeekTrickplay can still resume it.
        playbackMode.detach(this);
        PlaybackState oldState = getPlaybackState();
        Logger.debug(TAG, "Releasing player");
        MediaItemConfig config = playerConfig.get();
        // The view is kept when nothing was open or when the config asks to preserve the surface.
        boolean keepView = config == null || config.preserveSurface;
        playerConfig.set(null);
        mediaSource = null;
        adTransition = false;
        seeking = false;
        if (audioFocusManager != null) {
            audioFocusManager.release();
            audioFocusManager = null;
        }
        pendingAudioTrack = null;
        bandwidthMeter.setDelegate(null);

        AnalyticsPlugin session = this.analyticsSession.get();
        if (session != null) {
            session.stop();
        }

        mainHandler.removeCallbacks(positionPoller);
        // Checked before the player is released, because isLiveStream reads the player's window
        // and manifest.
        if (isLiveStream() && getLiveConfig().catchupConfiguration.type != CatchupConfiguration.CatchupType.NONE) {
            mainHandler.removeCallbacks(catchupChecker);
        }
        catchupRunning = false;

        Player oldPlayer = exoPlayer.get();
        if (oldPlayer != null) {
            oldPlayer.removeListener(playerListener);
            oldPlayer.release();
            exoPlayer.set(null);
        }
        // Cancels an open still waiting in its task.
        if (openTask != null) {
            openTask.markCancelled();
            openTask = null;
        }

        renderers.clear();
        subtitleOutput = null;

        // Without preservation, the ad container is detached and the view released; with it, the
        // surface moves to pendingSurface for the next player.
        if (playerView != null) {
            if (!keepView) {
                ViewGroup adViewGroup;
                if (adController.get() != null) {
                    adViewGroup = adController.get().getAdContainer();
                } else {
                    adViewGroup = null;
                }
                if (adViewGroup != null) {
                    playerView.getRootView().removeView(adViewGroup);
                }

                playerView.releaseView();
                playerSurface = null;
            } else if (playerSurface != null) {
                Logger.info(TAG, "Preserving player view surface");
                pendingSurface = playerSurface;
            }
        }

        if (adController.get() != null) {
            adController.get().setPlayerController(null);
        }
        adController.set(null);

        // New catalog and reset listeners for the next playback; the play request goes back to
        // unset.
        trackSelection = new TrackCatalog();
        eventDispatcher.reset();
        rendererSink.set(null);
        playRequested = null;

        // Timeline listeners get a null period only if a period had been reported.
        if (lastPeriodIndex != -1) {
            lastPeriodIndex = -1;
            if (!eventDispatcher.getTimelineListeners().isEmpty()) {
                eventDispatcher.notifyPeriodChanged((Timeline.Period) null);
            }
        }

        // DRM managers are closed and forgotten, so the next open registers its own.
        for (ExtendedDrmSessionManager m : drmSessions) {
            m.close();
        }
        drmSessions.clear();

        // Valid from any active state; notifyReleased follows only if the playback was not already
        // idle.
        setPlaybackState(PlaybackState.Idle);
        loadControl.set(null);

        DashCallbackListener modifier = dashRequestModifier.get();
        if (modifier != null) {
            removeListener(modifier);
            modifier.shutdown();
            dashRequestModifier.set(null);
        }
        // The permit is released before notifyReleased, so a listener that opens a new playback
        // from that callback can take it.
        lock.release();
        if (oldState != PlaybackState.Idle) {
            eventDispatcher.notifyReleased(this);
        }
    }

    /**
     * Returns the content duration in microseconds or -1 if it is not known.
     */
    public long getContentDurationUs() {
        // Player duration in milliseconds times 1000; C.TIME_UNSET and any other negative value
        // give -1.
        Player currentPlayer = exoPlayer.get();
        if (currentPlayer == null) {
            return -1L;
        }

        long contentDuration = currentPlayer.getContentDuration();
        return contentDuration >= 0L ? contentDuration * 1000L : -1L;
    }

    /**
     * Removes licences through each DRM manager; the first failure stops the loop and becomes
     * error 19.
     */
    void removeLicenses() throws BranovexPlayerException {
        for (ExtendedDrmSessionManager m : drmSessions) {
            try {
                m.remove();
            } catch (Exception e) {
                throw new BranovexPlayerException(2, 19, "Error while removing licenses: " + e.getMessage(), e);
            }
        }
    }

    int getRendererCount() {
        return 1;
    }

    public LiveConfiguration getLiveConfig() {
        return liveConfig;
    }

    /**
     * Components are told that the views changed.
     */
    public void clearViews() {
        views.clear();
        notifyComponentsAttached();
    }

    /**
     * Returns the live edge delay in milliseconds.
     */
    public int getLiveEdgeDelayMs() {
        // A configured latency wins; otherwise a DASH manifest's suggested delay is used, else
        // 30,000 ms. Example: no configured latency and a suggested delay of 20,000 ms give
        // 20,000.
        int delayMs;
        if (hasLiveEdgeDelay()) {
            delayMs = getLiveConfig().liveEdgeLatencyMs;
        } else {
            delayMs = 30000;
            Player player = exoPlayer.get();
            if (player != null) {
                Object manifest = player.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    long suggestedDelay = ((DashManifest) manifest).suggestedPresentationDelayMs;
                    if (suggestedDelay != C.TIME_UNSET) {
                        delayMs = (int) suggestedDelay;
                    }
                }
            }
        }
        return delayMs;
    }

    public long getLiveEdge() {
        return getLiveEdge(true);
    }

    /**
     * @return true if the stream is a live-stream.
     */
    public boolean isLiveStream() {
        // A dynamic window counts as live unless its DASH manifest is marked joined.
        Player p = exoPlayer.get();
        if (p != null) {
            Object manifest = p.getCurrentManifest();
            boolean joined = manifest instanceof DashManifest && ((DashManifest) manifest).joined;
            return p.isCurrentWindowDynamic() && !joined;
        }

        return false;
    }

    /**
     * Returns the amount of allocated buffer bytes or -1 if unknown.
     */
    public int getAllocatedBytes() {
        // -1 without a load control or allocator.
        BufferControl control = loadControl.get();
        if (control != null && control.getAllocator() != null) {
            return control.getAllocator().getTotalBytesAllocated();
        }

        return -1;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Created lazily and kept until destroy clears it.
     */
    public MediaCodecSelector getMediaCodecSelector() {
        PreferredDecoderSelector selector = mediaCodecSelector;
        if (selector == null) {
            selector = new PreferredDecoderSelector();
            mediaCodecSelector = selector;
        }
        return selector;
    }

    /**
     * Falls back to the SDK default when unset.
     */
    public NetworkConfiguration getPlaybackInfo() {
        if (playbackInfo == null) {
            playbackInfo = PlayerUtils.dataSourceHelper;
        }

        return playbackInfo;
    }

    public BandwidthMeterWrapper getBandwidthMeter() {
        return bandwidthMeter;
    }

    public long getBitrateEstimate() {
        return bandwidthMeter.getBitrateEstimate();
    }

    /**
     * Moves all listeners registered on this controller to the given controller.
     */
    public void transferListeners(PlayerController target) {
        // Moves each listener type to the target one listener at a time, then clears whatever is
        // left on this controller; a null target changes nothing.
        if (target != null) {
            PlayerListeners source = getEventDispatcher();
            PlayerListeners destination = target.getEventDispatcher();
            for (PlayerEventListener l : source.getPlayerEventListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (LoadEventListener l : source.getLoadEventListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (DrmCallback l : source.getDrmCallbacks()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (MetadataListener l : source.getMetadataListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (PlayerStateListener l : source.getPlayerStateListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (PlaybackController.PlaybackListener l : source.getPlaybackListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (MediaEventListener l : source.getMediaEventListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (MediaChunkListener l : source.getBandwidthSampleListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (TransferListener l : source.getTransferListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            for (VideoListener l : source.getVideoListeners()) {
                source.removeListener(l);
                destination.addListener(l);
            }

            // Also drops listener types that the loops above do not move.
            source.removeAllListeners();
        }
    }
}
