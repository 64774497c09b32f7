/*
 * Holds the flags the upload side checks before sending (ready after init, paused during device
 * idle), a suppression check read from the settings, and helpers that append query parameters to a
 * ping URL.
 */
package app.pendinguploads;

import java.util.Random;

/**
 * Decides whether cached pings may go out now, and adds the parameters every ping carries.
 */
class PingManager {
    private static final Random random = new Random();

    private final SettingsStore settings;
    private final AppInfo appInfo;
    /**
     * Volatile because the init task and the idle receiver set these on other threads than the
     * ones reading them.
     */
    private volatile boolean ready = false;
    private volatile boolean paused = false;

    PingManager(SettingsStore settings, AppInfo appInfo) {
        this.settings = settings;
        this.appInfo = appInfo;
    }

    /**
     * True once the SDK's init task has run.
     */
    boolean isReady() {
        return ready;
    }

    void setReady() {
        ready = true;
    }

    /**
     * True while the device is in idle (doze) mode.
     */
    boolean isPaused() {
        return paused;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * True when the settings mark this SDK instance as no longer current, as close does.
     */
    boolean isSuppressed() {
        // Reads the key SdkCore sets to "true" at init; only the exact string "false" suppresses,
        // so an absent key does not.
        return "false".equals(settings.getValue("sdk_curInstanceNumber_" + appInfo.getInstanceNumber(), ""));
    }

    /**
     * Adds the opt-out flag: 1 when the user opted out ("1" or "true") or ad tracking is limited
     * (limit 1), else 0.
     */
    String applyOptOut(String url, String optOut, int limit) {
        // Example: optOut "TRUE" gives &optout=1; optOut "0" with limit 0 gives &optout=0.
        boolean out = "1".equals(optOut) || "true".equalsIgnoreCase(optOut) || limit == 1;
        return url + "&optout=" + (out ? 1 : 0);
    }

    static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A random value that keeps caches from answering a ping.
     */
    static String extraParams() {
        // nextInt(Integer.MAX_VALUE) is at most MAX_VALUE - 1, so adding 1 cannot overflow and the
        // value is never 0.
        return "&rnd=" + (random.nextInt(Integer.MAX_VALUE) + 1);
    }
}
