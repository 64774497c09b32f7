/*
 * Process-wide SDK registry and startup sequence. init stores the application context, fills in
 * default collaborators, takes the single permit of initSemaphore and starts InitThread.
 * InitThread loads the native libraries and checks the license off the main thread, then posts
 * finishInit to the main looper. finishInit applies the device blacklists, installs a cookie
 * handler, marks the SDK initialized, releases the permit and inits every registered plugin. A
 * failure instead records initError, resets state and releases the permit. waitForInit blocks on
 * that permit, and the register methods keep at most one instance per concrete class.
 */
package com.branovex.android;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.branovex.DefaultLicenseLoader;
import com.branovex.LicenseLoader;
import com.branovex.tracing.Tracer;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.drm.DrmSessionCallback;
import com.branovex.android.drm.FileStorage;
import com.branovex.android.drm.LicenseConfig;
import com.branovex.android.drm.Storage;
import com.branovex.android.datasource.SourceFactory;
import com.branovex.android.network.ConnectivityCheck;
import com.branovex.android.network.DefaultConnectivityCheck;
import com.branovex.android.network.DefaultHttpDataSourceCreator;
import com.branovex.android.network.HttpDataSourceCreator;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.PlayerComponent;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.RendererFactory;
import com.branovex.android.player.SubtitleModule;
import com.branovex.android.player.TrackQualityPolicy;
import com.branovex.android.player.TrackSelectionParams;
import com.branovex.android.player.TrackSelectionPolicy;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.subtitles.SubtitlesRendererBuilder;
import com.branovex.utils.Logger;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class PlayerSDK {
    public static KeyStore keyStore;
    public static TrackSelectionPolicy playerFactory;
    public static SubtitlesRendererBuilder subtitleManager;
    public static ConnectivityCheck networkChecker;
    /** When off, a failed HTTP load does not wait for connectivity to come back. */
    public static boolean connectivityChecksEnabled = true;
    /** Defaults for the DASH plug-in and parser when the media item does not set them. */
    public static boolean flagV2, defaultTsDashEnabled, defaultClipPeriods, defaultSyncFrameWorkaround;
    /** When on, the video renderer keeps the codec's own max input size. */
    public static boolean disableCodecMaxInputSize;
    /** Secondary-display policy a new controller starts with (bits as in setSecondaryDisplayMode). */
    public static int DEFAULT_SECONDARY_DISPLAY = 1;
    /** The SDK licence entitlements (offline ids), null when none are known. */
    public static LicenseConfig LICENSE_CONFIG;
    /** Copied into ExoConfiguration before each player is created. */
    public static boolean ENABLE_FATAL_RETRY_MIME_APPLICATION, ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION;
    /** One DRM session for all tracks instead of one per track type. */
    public static boolean forceSingleDrmSession;
    /** Defaults for downloads: merge the video adaptation sets, align segment loads. */
    public static boolean defaultMergeVideoTracks, defaultAlignOnSegments;
    /** Settings of the host app that no SDK class reads yet. */
    public static boolean unsecuredDecoderEnabled, trickModeSwitchEnabled;
    /**
     * Set on the first init, before startup finishes, and reset to null after a failed startup.
     * getContext relies on this to tell whether the SDK can be used.
     */
    private static Context appContext;
    /**
     * Becomes true only in finishInit, before the registered plugins are initialized.
     */
    private static boolean initialized;
    /**
     * True from init until a startup failure. It blocks a second init and makes registerPlugin log
     * a warning.
     */
    private static boolean initStarted;
    /**
     * The Throwable from the last failed startup, cleared when init runs again. waitForInit
     * rethrows it.
     */
    private static Throwable initError;
    public static boolean drmEnabled;
    public static boolean offlineEnabled;
    public static boolean sslEnabled;
    /**
     * Taken from init's argument on the call that actually starts up.
     */
    public static LicenseLoader licenseLoader;
    public static Storage storage;
    /**
     * Each plugin list holds at most one instance per concrete class, with the newest registration
     * at index 0.
     */
    private static final List<PlayerComponent> renderers = new ArrayList();
  	
    private static final List<RendererFactory> playerPlugins = new ArrayList();
  
    private static final List<SourceFactory> downloadablePlugins = new ArrayList();
  
    private static final List<PlayerViewPlugin> playerViewPlugins = new ArrayList();
  
    private static final List<PlayerViewFactory> playerControllerPlugins = new ArrayList();
  	
    /**
     * Keyed by the plugin's runtime class, so getPlugin finds a plugin only by its exact class,
     * not by a superclass or interface.
     */
    private static final Map<Class, PluginBase> pluginsByClass = new HashMap();
  
    private static final Map<Class, DrmSessionCallback> drmComponentsByClass = new HashMap();
    /**
     * One fair permit, held from init until startup finishes or fails. waitForInit borrows it
     * briefly so that it blocks until then.
     */
    private static final Semaphore initSemaphore = new Semaphore(1, true);
    public static boolean debugMode = false;
    public static int logLevelMin = 6;
  	public static int defaultHdContentFilter = 6;
  	public static int bufferLevelFlag = 0;
  	public static boolean firstSurfaceFlag = true;
  	public static boolean secondSurfaceFlag = false;
  	public static boolean thirdSurfaceFlag = true;
  	public static Point defaultSurfaceSize;
  	public static TrackSelectionParams defaultRenderMode;
  	public static boolean firstFeatureFlag = true;
  	public static boolean secondFeatureFlag = false;
  	public static boolean thirdFeatureFlag = false;
  	public static boolean fourthFeatureFlag = true;
  	public static NetworkConfiguration deviceInfo;
  	public static float firstBufferThreshold;
  	public static float secondBufferThreshold;
  	public static float thirdBufferThreshold;
  	public static float fourthBufferThreshold;
  	public static float firstSpeedFactor;
  	public static float secondSpeedFactor;
    public static float thirdSpeedFactor;
  	public static float fourthSpeedFactor;
  	public static float fifthSpeedFactor;
  	public static float sixthSpeedFactor;
  	public static float seventhSpeedFactor;
  	public static int minimumCount;
  	public static int fastBitrateSwitchMode;
  	/**
  	 * Built with matchPrefix true, so an entry matches any device model that starts with the given
  	 * model name.
  	 */
  	private static final PlayerSDK.Device[] dummySurfaceBlacklist = new PlayerSDK.Device[]{new PlayerSDK.Device("Sony", "BRAVIA", true)};
  	public static boolean fifthFeatureFlag;
  	public static boolean sixthFeatureFlag;
  	/**
  	 * Matched by exact manufacturer and model. A hit sets fastBitrateSwitchMode to 2 in
  	 * finishInit.
  	 */
  	private static final PlayerSDK.Device[] fastBitrateSwitchBlacklist = new PlayerSDK.Device[]{new PlayerSDK.Device("samsung", "Nexus 10")};
  	public static int dummySurfaceMode;
  	public static boolean seventhFeatureFlag;
  	public static HttpDataSourceCreator eventSink;
  	public static boolean eighthFeatureFlag;
  	public static boolean ninthFeatureFlag;
  	public static boolean tenthFeatureFlag;
  	public static boolean eleventhFeatureFlag;
  	/**
  	 * Bound to the main looper, so finishInit always runs on the main thread whichever thread
  	 * posts it.
  	 */
  	private static Handler mainHandler;
  	/**
  	 * Plain list with no duplicate check and no locking, filled by addListener.
  	 */
  	private static List<DrmScheme> listeners;
  	/**
  	 * Accepts cookies only from the server that set them. finishInit installs it as the process
  	 * default unless a default already exists.
  	 */
  	private static final CookieManager cookieManager;
  
    private PlayerSDK() {
    }
  
    /**
     * Looks up by exact class and casts unchecked. It returns null when no plugin of that class
     * was registered.
     */
    public static <T extends PluginBase> T getPlugin(Class<T> plugin) {
        return (T) pluginsByClass.get(plugin);
    }
  
    public static void init(Context context) {
        // Builds the default license loader from the same context.
        init(context, new DefaultLicenseLoader(context));
    }

    public static void init(Context context, LicenseLoader pluginListener) {
        // Only the first call acts; later calls ignore their arguments. After a failed startup
        // handleInitError clears both conditions, so init can be called again.
        if (appContext == null && !initStarted) {
            appContext = context.getApplicationContext();
            licenseLoader = pluginListener;
            initStarted = true;
            initError = null;
            // Defaults are created only where the host left a field null, so values set before
            // init take precedence.
            if (storage == null) {
                storage = new FileStorage(appContext);
            }

            // Unlike storage and playerFactory, handleInitError does not clear this field, so a
            // retried init reuses the first checker.
            if (networkChecker == null) {
                networkChecker = new DefaultConnectivityCheck(context, "google.com");
            }

            if (playerFactory == null) {
                playerFactory = new TrackQualityPolicy();
            }

            try {
                // The permit is taken before the thread starts, so waitForInit cannot pass before
                // startup has begun. InitThread or finishInit gives it back later. If acquiring or
                // starting fails, the error is recorded and the permit is returned here.
                initSemaphore.acquire();
                (new InitThread()).start();
            } catch (Throwable e) {
                handleInitError(e);
                initSemaphore.release();
            }
        }

    }
  
    /**
     * A second plugin of the same concrete class is rejected with a log entry. Otherwise the
     * plugin is inserted at index 0, so later registrations come first in getDownloadablePlugins.
     */
    public static void registerDownloadablePlugin(SourceFactory plugin) {
        Iterator iterator = downloadablePlugins.iterator();

        while (iterator.hasNext()) {
            SourceFactory downloadablePlugin = (SourceFactory) iterator.next();
            if (downloadablePlugin.getClass().equals(plugin.getClass())) {
                Logger.error("PlayerSDK", "Downloadable plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        if (!downloadablePlugins.contains(plugin)) {
            downloadablePlugins.add(0, plugin);
        }

    }
  
    /**
     * A component is stored only if its onSessionReleased call returns normally. A duplicate
     * class, or an Exception thrown from that call, is logged and the component is dropped. Errors
     * that are not Exceptions propagate to the caller.
     */
    public static void registerDrmComponent(DrmSessionCallback component) {
        String errorMessage;
        if (drmComponentsByClass.containsKey(component.getClass())) {
            errorMessage = "DrmLicenseManagerComponent " + component.getClass().getName() + " already registered";
        } else {
            try {
                component.onSessionReleased();
                drmComponentsByClass.put(component.getClass(), component);
                return;
            } catch (Exception e) {
                errorMessage = "Exception while registering DrmLicenseManagerComponent " + component.getClass().getName() + ": " + e;
            }
        }

        Logger.error("PlayerSDK", errorMessage);
    }
  
    /**
     * A registration after init is still carried out and only logged. If finishInit has already
     * run, the late plugin's init is never called. onRegister runs before the plugin is stored, so
     * if it throws, nothing is stored.
     */
    public static void registerPlugin(PluginBase plugin) {
        if (initStarted) {
            Logger.error("PlayerSDK", "Registering Plugin " + plugin.getClass().getSimpleName() + " after call to PlayerSDK.init(). This could provoke unspecified behaviour or crashes.");
        }

        if (pluginsByClass.containsKey(plugin.getClass())) {
            Logger.error("PlayerSDK", "Plugin " + plugin.getClass().getName() + " already registered");
        } else {
            plugin.onRegister();
            pluginsByClass.put(plugin.getClass(), plugin);
        }
    }
  
    /**
     * Same class rule and front insertion as registerDownloadablePlugin.
     */
    public static void registerPlayerPlugin(RendererFactory plugin) {
        Iterator iterator = playerPlugins.iterator();

        while (iterator.hasNext()) {
            RendererFactory playerPlugin = (RendererFactory) iterator.next();
            if (playerPlugin.getClass().equals(plugin.getClass())) {
                Logger.error("PlayerSDK", "Player plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        if (!playerPlugins.contains(plugin)) {
            playerPlugins.add(0, plugin);
        }

    }
  
    /**
     * The class scan alone rejects duplicates. Since it also catches the same instance, no
     * identity check follows.
     */
    public static void registerPlayerViewPlugin(PlayerViewPlugin plugin) {
        Iterator iterator = playerViewPlugins.iterator();

        while (iterator.hasNext()) {
            PlayerViewPlugin playerViewPlugin = (PlayerViewPlugin) iterator.next();
            if (playerViewPlugin.getClass().equals(plugin.getClass())) {
                Logger.error("PlayerSDK", "PlayerView-plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        playerViewPlugins.add(0, plugin);
    }
  
    /**
     * Same class-only duplicate rule and front insertion as registerPlayerViewPlugin.
     */
    public static void registerPlayerControllerPlugin(PlayerViewFactory plugin) {
        Iterator iterator = playerControllerPlugins.iterator();

        while (iterator.hasNext()) {
            PlayerViewFactory playerControllerPlugin = (PlayerViewFactory) iterator.next();
            if (playerControllerPlugin.getClass().equals(plugin.getClass())) {
                Logger.error("PlayerSDK", "PlayerController-plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        playerControllerPlugins.add(0, plugin);
    }
  
    /**
     * Same class rule and front insertion as registerDownloadablePlugin, applied to renderers.
     */
    public static void registerRenderer(PlayerComponent plugin) {
        Iterator iterator = renderers.iterator();

        while (iterator.hasNext()) {
            PlayerComponent playerPlugin = (PlayerComponent) iterator.next();
            if (playerPlugin.getClass().equals(plugin.getClass())) {
                Logger.error("PlayerSDK", "Renderer plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        if (!renderers.contains(plugin)) {
            renderers.add(0, plugin);
        }

    }

    public static boolean containsListener(DrmScheme listener) {
        // Matches by the listeners' equals method.
        return listeners.contains(listener);
    }

    /**
     * Package-private bridge that lets PostInitRunnable run the private finishInit.
     */
    static void completeInit() {
        finishInit();
    }

    public static void addListener(DrmScheme listener) {
        listeners.add(listener);
    }

    /**
     * Implemented in a native library, so it can be called only after
     * NativeLibraryLoader.loadLibraries has run. InitThread calls it only when loadingEnabled is
     * set.
     */
    private static native boolean validateLicense();

	static {
		// Runs after the field initializers above it, so pluginsByClass already exists when
		// registerPlugin is called below. initStarted is still false at that point, so the
		// SubtitleModule registration logs no warning.
		defaultSurfaceSize = PlayerUtils.emptyPoint;
		defaultRenderMode = PlayerUtils.defaultParams;
		deviceInfo = new NetworkConfiguration();
		firstBufferThreshold = 100.0F;
		secondBufferThreshold = 40.0F;
		thirdBufferThreshold = 20.0F;
		fourthBufferThreshold = 10.0F;
		firstSpeedFactor = 1.0F;
		secondSpeedFactor = 0.5F;
		thirdSpeedFactor = 1.0F;
		fourthSpeedFactor = 0.3F;
		fifthSpeedFactor = 0.5F;
		sixthSpeedFactor = 0.4F;
		seventhSpeedFactor = 0.2F;
		minimumCount = 2;
		fastBitrateSwitchMode = 0;
		fifthFeatureFlag = false;
		sixthFeatureFlag = false;
		dummySurfaceMode = 0;
		seventhFeatureFlag = false;
		eventSink = new DefaultHttpDataSourceCreator();
		ninthFeatureFlag = false;
		tenthFeatureFlag = false;
		eleventhFeatureFlag = false;
		mainHandler = new Handler(Looper.getMainLooper());
		listeners = new ArrayList();
		// Only registers the library names here. InitThread loads them later through
		// loadLibraries.
		NativeLibraryLoader.registerLibrary("gnustl_shared");
		NativeLibraryLoader.registerLibrary("abr");
		NativeLibraryLoader.registerLibrary("sdk");
		registerPlugin(new SubtitleModule());

		// Assigned after registerPlugin, which is safe because nothing reads it until finishInit.
		cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * Each getter returns a read-only view over the live collection. Later registrations show
	 * through, but callers cannot add or remove entries.
	 */
	public static List<SourceFactory> getDownloadablePlugins() {
		return Collections.unmodifiableList(downloadablePlugins);
	}

	public static Collection<DrmSessionCallback> getDrmComponents() {
		return Collections.unmodifiableCollection(drmComponentsByClass.values());
	}

	public static List<PlayerViewFactory> getPlayerControllerPlugins() {
		return Collections.unmodifiableList(playerControllerPlugins);
	}

	/**
	 * Throws until init has stored a context, and again after a failed startup, with the recorded
	 * failure as the cause. It does not wait for startup to finish.
	 */
	public static Context getContext() {
		if (appContext == null) {
			throw new RuntimeException("branoVex SDK not initialized!", initError);
		} else {
			return appContext;
		}
	}

	public static List<RendererFactory> getPlayerPlugins() {
		return Collections.unmodifiableList(playerPlugins);
	}

	public static List<PlayerViewPlugin> getPlayerViewPlugins() {
		return Collections.unmodifiableList(playerViewPlugins);
	}

	public static Collection<PluginBase> getPlugins() {
		return Collections.unmodifiableCollection(pluginsByClass.values());
	}

	public static List<PlayerComponent> getRenderers() {
		return Collections.unmodifiableList(renderers);
	}

	public static String getVersion() {
		return "4.2.35-SNAPSHOT";
	}

	/**
	 * Returns immediately once initialized. It throws if init was never called, or if the last
	 * startup failed.
	 */
	public static void waitForInit() throws Throwable {
		checkInitError();
		if (!initStarted) {
			throw new BranovexPlayerException(2, 8, "PlayerSDK is not initialized! Make sure you call PlayerSDK.init!", (Throwable) null);
		} else if (initialized) {
			return;
		} else {
			// Waits up to 5000 ms for the permit, which startup returns both on success and on
			// failure.
			if (!initSemaphore.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {
				Logger.warn("PlayerSDK", "Unable to initialize in time!");
				throw new BranovexPlayerException(2, 8, "Unable to initialize the player in time!", (Throwable) null);
			}

			// Gives the permit straight back, so every later waiter also passes at once.
			initSemaphore.release();
			// A failed startup also releases the permit, so the error is checked again after
			// waiting.
			checkInitError();
		}
	}

	/**
	 * Rethrows the stored Throwable itself, which is why the method declares throws Throwable.
	 */
	private static void checkInitError() throws Throwable {
		if (initError != null) {
			Logger.warn("PlayerSDK", "Initialization failed: " + initError.getMessage(), initError);
			throw initError;
		}
	}

	/**
	 * Clears appContext, storage, playerFactory and initStarted so the next init starts over and
	 * rebuilds those defaults. networkChecker and licenseLoader keep their values. The caller is
	 * responsible for releasing the permit.
	 */
	private static void handleInitError(Throwable e) {
		Logger.warn("PlayerSDK", "Error while initializing the Player SDK: " + e.getMessage(), e);
		Tracer.log("PlayerSDK", "Error while initializing the Player SDK: " + e.getMessage());
		Tracer.logException(e);
		appContext = null;
		storage = null;
		playerFactory = null;
		initStarted = false;
		initError = e;
	}

	/**
	 * Runs on the main thread through PostInitRunnable, while InitThread's permit is still held.
	 */
	private static void finishInit() {
		String userAgent = (new UserAgent()).toString();
		Tracer.setString("CL-SDK-Version", "4.2.35-SNAPSHOT [938]");
		Logger.debug("PlayerSDK", "UserAgent: " + userAgent);
		Logger.info("PlayerSDK", "Initialized branoVex SDK version 4.2.35-SNAPSHOT");
		Device device = new Device(Build.MANUFACTURER, Build.MODEL);
		Device[] blacklist = fastBitrateSwitchBlacklist;
		int count = blacklist.length;

		int index;
		for (index = 0; index < count; ++index) {
			PlayerSDK.Device blacklistedDevice = blacklist[index];
			// The blacklist entry is the receiver, so its own matchPrefix decides whether the
			// model is compared by prefix.
			if (blacklistedDevice.equals(device)) {
				Logger.error("PlayerSDK", "Disabling Fast Bitrate Switching for known unsupported device: " + device);
				// Overrides any value the host set, and the first match ends the scan.
				fastBitrateSwitchMode = 2;
				break;
			}
		}

		// This blacklist is applied only while the mode is still 0, so a non-zero value the host
		// set before startup is kept.
		if (dummySurfaceMode == 0) {
			blacklist = dummySurfaceBlacklist;
			count = blacklist.length;

			for (index = 0; index < count; ++index) {
				PlayerSDK.Device blacklistedDevice = blacklist[index];
				if (blacklistedDevice.equals(device)) {
					Logger.error("PlayerSDK", "Disabling Dummy Surface usage for known unsupported device: " + device);
					dummySurfaceMode = 2;
					break;
				}
			}
		}

		// An existing process-wide cookie handler is left in place.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(cookieManager);
		}

		// The flag is set and the permit released before the loop below, so waitForInit on another
		// thread can return while plugins are still being initialized.
		initialized = true;
		initSemaphore.release();
		Iterator pluginIterator = pluginsByClass.values().iterator();

		while (pluginIterator.hasNext()) {
			PluginBase plugin = (PluginBase) pluginIterator.next();
			plugin.init(getContext());
		}

	}

	/**
	 * Device key used by the blacklists. Manufacturers must be equal. Models are compared exactly,
	 * or by prefix when the receiver has matchPrefix set and both models are non-null. For
	 * example, an entry ("M","AB",true) equals a device ("M","ABC"), but the reverse call compares
	 * exactly and returns false.
	 */
	private static class Device {
		public final String manufacturer;
		public final String model;
		public final boolean matchPrefix;

		public Device(String manufacturer, String model) {
			this(manufacturer, model, false);
		}

		public Device(String manufacturer, String model, boolean matchPrefix) {
			this.manufacturer = manufacturer;
			this.model = model;
			this.matchPrefix = matchPrefix;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o != null && Device.class == o.getClass()) {
				PlayerSDK.Device device = (PlayerSDK.Device) o;
				if (this.manufacturer != null) {
					if (!this.manufacturer.equals(device.manufacturer)) {
						return false;
					}
				} else if (device.manufacturer != null) {
					return false;
				}

				if (this.matchPrefix && device.model != null && this.model != null) {
					return device.model.startsWith(this.model);
				} else {
					return this.model != null ? this.model.equals(device.model) : device.model == null;
				}
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Combines manufacturer and model with the usual factor of 31, counting a null as 0.
			// matchPrefix takes no part.
			int result = this.manufacturer != null ? this.manufacturer.hashCode() : 0;
			result = 31 * result + (this.model != null ? this.model.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "Device{manufacturer='" + this.manufacturer + '\'' + ", model='" + this.model + '\'' + '}';
		}
	}

	/**
	 * Startup worker, started once by each init call that actually starts up.
	 */
	static class InitThread extends Thread {
		private InitThread() {
		}

		@Override
		public void run() {
			try {
				// Loads the registered native libraries off the main thread, before the native
				// license check needs them.
				NativeLibraryLoader.loadLibraries();
				// When loading is disabled, the native check is skipped and startup continues.
				if (NativeLibraryLoader.loadingEnabled && !PlayerSDK.validateLicense()) {
					throw new BranovexPlayerException(2, 8, "Error while initializing the Player SDK", new BranovexPlayerException(2, 23, "Invalid license!", (Throwable) null));
				} else {
					// Hands the rest of startup to the main thread. The permit stays held until
					// finishInit releases it.
					PlayerSDK.mainHandler.post(new PostInitRunnable(this));
				}
			} catch (Throwable e) {
				// Any Throwable, including link errors from native loading, is recorded, and the
				// permit is returned so waitForInit wakes up.
				PlayerSDK.handleInitError(e);
				PlayerSDK.initSemaphore.release();
			}

		}
	}
}
