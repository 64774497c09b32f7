/*
 * Android service that owns download processing. onCreate builds the storage in a private app
 * directory, a broadcaster on the main looper, the DownloadHandler, the binder and LocalReceiver,
 * then asks the handler for the next download. Pause, resume and start requests first call
 * ensureStarted, which starts the service, in foreground form from Android O. onStartCommand then
 * promotes the service to the foreground with the plugin's notification. LocalReceiver consumes
 * the broadcaster's own intents to refresh that notification and to react to low or ok storage,
 * deletions, and the no-pending event that demotes and stops the service.
 */
package com.branovex.sdk.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.PlayerDataSourceFactory;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.utils.Logger;

import java.io.IOException;
import java.util.List;

public class DownloadService extends Service {

    private DownloadBinder binder;
    /**
     * Set to null in onDestroy, which is why every request method checks it before use.
     */
    private DownloadHandler downloadManager;

    /**
     * True once a start was requested or onStartCommand ran; cleared on stop and destroy so
     * ensureStarted issues the start call only once per run.
     */
    private boolean running;
    private LocalReceiver localReceiver;
    private DownloadStore storage;
    DownloadBroadcaster broadcaster;
    /**
     * Only ever assigned null here, so getDataSource builds a new PlayerDataSourceFactory on each
     * call.
     */
    private HeaderDataSourceFactory dataSource;

    public DownloadService() {
    }

    static void configureDownload(final Download download, final DrmConfiguration config, DrmLicenseLoader.LicenseLoaderListener callback) {
        DownloadHandler.configureDownload(download, config, callback);
    }

    /**
     * From Android O, startForegroundService obliges the service to call startForeground soon;
     * that happens in onStartCommand through promoteToForeground. The flag is set right away, so
     * repeated requests before onStartCommand do not start the service again.
     */
    private void ensureStarted() {
        if(!running) {
            Logger.info("DownloadService", "Starting Download service");
            Intent i = new Intent(getApplicationContext(), DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.debug("DownloadService", "Starting foreground service");
                startForegroundService(i);
            } else {
                startService(i);
            }
            running = true;
        }
    }


    /**
     * Calls requestPause with false and 4 on every stored download in state 0 or 1. If reading the
     * list fails, the error is logged and nothing is paused.
     */
    private void restartPendingDownloads() {
        List<Download> downloadsToStop = null;
        try {
            downloadsToStop = getDownloads();
        } catch (IOException e) {
            Logger.error("DownloadService", "Error while getting downloads: " + e.getMessage(), e);
        }

        if(downloadsToStop != null) {
            for(Download download : downloadsToStop) {
                final int state = download.getState();
                if(state == 1 || state == 0) {
                    downloadManager.requestPause(download.getDownloadId(), false, 4);
                }
            }
        }
    }

    /**
     * Calls requestPause with false and 0 only for downloads in state 1. It is used instead of the
     * method above when storageLowMode is 2.
     */
    private void resumeDownloads() {
        List<Download> downloadsToResume = null;
        try {
            downloadsToResume = getDownloads();
        } catch (IOException e) {
            Logger.error("DownloadService", "Error while getting downloads: " + e.getMessage(), e);
        }
        if(downloadsToResume != null) {
            for(Download download : downloadsToResume) {
                final int state = download.getState();
                if(state == 1) {
                    downloadManager.requestPause(download.getDownloadId(), false, 0);
                }
            }
        }
    }

    /**
     * Clearing the flag lets a later request start the service again through ensureStarted.
     */
    private void stopService() {
        stopSelf();
        running = false;
    }

    private void promoteToForeground() {
        Notification notification = null;
        int notificationId = 0;
        // The plugin's manager is static and may be absent; then there is no notification and
        // promotion is skipped.
        if( DownloaderPlugin.manager != null) {
            notification = DownloaderPlugin.manager.createNotification(binder, getApplicationContext());
            notificationId = DownloaderPlugin.manager.getId();
        }
        // startForeground needs a notification and a non-zero id, so both are checked first;
        // otherwise only an error is logged.
        if(notification != null && notificationId > 0) {
            Logger.debug("DownloadService", "Promoting to foreground");
            startForeground(notificationId, notification);
        } else {
            Logger.error("DownloadService", "Cannot promote DownloadService to foreground with no notification");
        }
    }

    private void demoteFromForeground() {
        boolean notificationNeeded = false;
        if( DownloaderPlugin.manager != null) {
            notificationNeeded = DownloaderPlugin.manager.isNotificationNeeded(binder);
        }
        Logger.debug("DownloadService", "Stopping foreground");
        // Passing true removes the notification, so it is kept only when the plugin reports it is
        // still needed.
        stopForeground(!notificationNeeded);
    }

    HeaderDataSourceFactory getDataSource() {
        return dataSource == null ? new PlayerDataSourceFactory(getApplicationContext()) : dataSource;
    }

    /**
     * Persists the single download and then the whole store before announcing it. An IOException
     * from either save propagates, and then no created broadcast is sent.
     */
    void saveDownload(final Download download) throws IOException {
        storage.save(download);
        storage.saveAll();
        broadcaster.sendCreated(download.getDownloadId());
        Logger.info("DownloadService", "Created and saved download " + download.getDownloadId());
    }

    /**
     * Deletion is only requested here; the handler does the work, and the call does nothing after
     * onDestroy.
     */
    void removeDownload(final String downloadId) {
        if(downloadManager != null) {
            downloadManager.requestDelete(downloadId);
        }
    }

    List<Download> getDownloads() throws IOException {
        return storage.getAllDownloads();
    }

    /**
     * User pauses pass true, unlike the storage-driven pauses above, which pass false.
     */
    void pauseDownload(final String downloadId) {
        ensureStarted();
        if(downloadManager != null) {
            downloadManager.requestPause(downloadId, true, 4);
        }
    }

    void resumeDownload(final String downloadId) {
        ensureStarted();
        if(downloadManager != null) {
            downloadManager.requestResume(downloadId);
        }
    }

    void startDownload(final String downloadId) {
        ensureStarted();
        if(downloadManager != null) {
            downloadManager.requestStart(downloadId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, separate from the binder field that is passed to the
        // notification manager.
        return new DownloadBinder(this);
    }

    @Override
    public void onCreate() {
        // Fails fast, before any state is built, when the plugin was never registered.
        if(!DownloaderPlugin.registered) {
            Logger.error("DownloadService", "Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK");
            throw new RuntimeException("Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK");
        }

        dataSource = null;
        storage = new DownloadStore(getApplicationContext().getDir("downloads-storage", Context.MODE_PRIVATE));
        // The main looper means every local broadcast, and so LocalReceiver.onReceive, runs on the
        // main thread.
        broadcaster = new DownloadBroadcaster(Looper.getMainLooper());

        downloadManager = new DownloadHandler(getApplicationContext(), storage, PlayerSDK.deviceInfo, broadcaster);
        binder = new DownloadBinder(this);
        localReceiver = new LocalReceiver();
        // Must come after downloadManager and broadcaster exist, because register queries the next
        // download and may send storage low.
        localReceiver.register();

        downloadManager.requestNextDownload();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("DownloadService", "Stopping Download service");

        running = false;

        if(downloadManager != null) {
            // Releasing the handler before unregistering; the field is nulled so later binder
            // calls become no-ops.
            downloadManager.requestRelease();
            downloadManager = null;
        }

        // Assumes onCreate completed, since localReceiver is dereferenced without a null check.
        localReceiver.unregister();
        localReceiver = null;

        try {
            // Flushes the store on shutdown; a failure is only logged.
            storage.saveAll();
        } catch (IOException e) {
            Logger.error("DownloadService", "Error while closing storage: " + e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.info("DownloadService", "Download service started");

        running = true;

        promoteToForeground();

        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // resumes work via requestNextDownload.
        return START_STICKY;
    }



    /**
     * Inner class so it can reach the service's handler, broadcaster and storage methods directly.
     */
    class LocalReceiver extends BroadcastReceiver {
        private boolean registered;
        private final BroadcastReceiver storageReceiver = new StorageStateReceiver(this);

        private LocalReceiver() {
        }

        /**
         * Guarded by registered, so repeated calls do not register twice.
         */
        void register() {
            if(!registered) {
                Logger.debug("DownloadService", "Starting local broadcast receiver");
                IntentFilter filter = new IntentFilter();
                filter.addCategory("com.branovex.intent.downloads");
                filter.addAction("com.branovex.downloads.action.no.pending");
                filter.addAction("com.branovex.downloads.action.progress");
                filter.addAction("com.branovex.downloads.action.completed");
                filter.addAction("com.branovex.downloads.action.created");
                filter.addAction("com.branovex.downloads.action.deleted");
                filter.addAction("com.branovex.downloads.action.error");
                filter.addAction("com.branovex.downloads.action.started");
                filter.addAction("com.branovex.downloads.action.stopped");
                filter.addAction("com.branovex.downloads.action.storage_low");
                filter.addAction("com.branovex.downloads.action.storage_ok");
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this, filter);

                // This system storage receiver is registered on the app context, separate from the
                // local broadcast registration above, and is removed in unregister.
                IntentFilter storageFilter = new IntentFilter();
                storageFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
                getApplicationContext().registerReceiver(storageReceiver, storageFilter);

                // Unless storageLowMode is 2, checks free space for the next download when
                // registering and sends an unforced storage low if it is short.
                if(DownloaderPlugin.storageLowMode != 2) {
                    try {
                        final Download currentDownload = downloadManager.selectNextDownload(true);
                        if(currentDownload != null) {
                            if(!DiskSpaceChecker.hasEnoughDiskSpace(currentDownload.getLocalBaseFolder())) {
                                broadcaster.sendStorageLow(false);
                            }
                        }
                    } catch (IOException e) {
                        Logger.info("DownloadService", "Unable to check storage for current downloads: " + e.getMessage(), e);
                    }
                }
                registered = true;
            }
        }

        void unregister() {
            if(registered) {
                Logger.debug("DownloadService", "Stopping local broadcast receiver");
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
                getApplicationContext().unregisterReceiver(storageReceiver);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.verbose("DownloadService", "Local Broadcast event: " + intent.getAction());

            // The notification is refreshed for any received action before the action-specific
            // handling below.
            boolean shouldHandle = false;

            if(DownloaderPlugin.manager != null) {
                try {
                    shouldHandle = DownloaderPlugin.manager.shouldHandleIntent(binder, intent);
                } catch (Exception e) {
                    // Exceptions from the plugin are swallowed, so a faulty manager cannot block
                    // the storage and lifecycle handling that follows.
                    e.printStackTrace();
                }
            }

            if(shouldHandle) {
                Notification notification = DownloaderPlugin.manager.createNotification(binder, getApplicationContext());
                int id = DownloaderPlugin.manager.getId();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.notify(id, notification);
                }
            }

            if(intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.branovex.downloads.action.storage_low":
                        if(DownloaderPlugin.storageLowMode == 2) {
                            resumeDownloads();
                        } else {
                            restartPendingDownloads();
                        }
                        break;
                    case "com.branovex.downloads.action.storage_ok":
                        downloadManager.requestNextDownload();
                        break;
                    case "com.branovex.downloads.action.no.pending":
                        // Demoting first lets the plugin decide whether the notification survives
                        // before stopSelf ends the service.
                        demoteFromForeground();

                        stopService();
                        break;
                    case "com.branovex.downloads.action.deleted":
                        if (downloadManager != null) {
                            try {
                                // After a deletion frees space, storage ok is sent when the next
                                // download fits; the broadcaster drops it unless storage was last
                                // reported low or nothing was reported yet.
                                Download currentDownload = downloadManager.selectNextDownload(true);
                                if(currentDownload != null) {
                                    if(DiskSpaceChecker.hasEnoughDiskSpace(currentDownload.getLocalBaseFolder())) {
                                        broadcaster.sendStorageOk();
                                    }
                                }
                            } catch (IOException e) {
                                // Do nothing
                            }
                        }
                        break;
                }
            }
        }
    }
}
