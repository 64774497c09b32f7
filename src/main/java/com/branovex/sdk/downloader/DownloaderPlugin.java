/*
 * Plugin whose constructors store downloader settings in static fields shared across the package:
 * the notification manager, parallel chunk count, storage-low mode, thread priority and timeout.
 * Registering logs these settings, installs the plugin as DiskSpaceChecker.minSpaceProvider and
 * sets registered.
 */
package com.branovex.sdk.downloader;

import com.branovex.android.PluginBase;
import com.branovex.utils.Logger;

public class DownloaderPlugin extends PluginBase {

    static boolean registered = false;
    public static boolean enabled = false;
    static DownloadNotification manager;
    static int parallelChunks = 10;
    static long timeout = 10000;
    static int threadPriority = 5;
    // 1 pauses downloads when storage runs low, any other value queues them
    static int storageLowMode = 1;

    private int percent = 5;
    private long maxStorageBytes = 500l * 1024 * 1024; // default to 500mb as a max value


    public DownloaderPlugin(DownloadNotification manager) {
        this(manager, 10);
    }

    public DownloaderPlugin(DownloadNotification manager, int parallelChunks) {
        this(manager, parallelChunks, 1, 5, 10000);
    }

    /**
     * Each new instance overwrites the shared settings; parallelChunks is raised to at least 1,
     * and a timeout of zero or less keeps the previous value.
     */
    public DownloaderPlugin(DownloadNotification manager, int parallelChunks, int storageLowMode, int threadPriority, long timeout) {

        DownloaderPlugin.manager = manager;

        // Can not be below 1
        DownloaderPlugin.parallelChunks = Math.max(1, parallelChunks);

        DownloaderPlugin.storageLowMode = storageLowMode;
        DownloaderPlugin.threadPriority = threadPriority;

        if (timeout > 0) {
            DownloaderPlugin.timeout = timeout;
        }
    }

    /**
     * Integer division comes first: size 1,999 gives 19 * 5 = 95, not 99. The 500 MiB cap of
     * 524,288,000 bytes applies from size 10,485,760,000 up.
     */
    public long computeLimit(long size) {
        return Math.min( ((size / 100L) * percent), maxStorageBytes);  // percent of the size, capped at maxStorageBytes
    }

    @Override
    public String getName() {
        return "plugin_downloader";
    }

    @Override
    protected void onRegister() {
        Logger.info("DownloaderPlugin", "Plugin registered. Parallel Chunk Downloads: " + parallelChunks + ". Priority of download threads: " + threadPriority + ". Storage-Low Mode: " + (storageLowMode == 1 ? "Pause" : "Queue"));
        DiskSpaceChecker.minSpaceProvider = this;
        registered = true;
    }

}
