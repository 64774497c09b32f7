/*
 * Turns the platform's device-storage-ok broadcast into an intent carrying the downloader's
 * storage_ok action and downloads category, and hands it straight to the wrapped receiver.
 */
package com.branovex.sdk.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the system's storage-ok broadcast, registered by {@link DownloadService.LocalReceiver},
 * and hands it to that receiver as the downloader's own storage-ok event, so the next download is
 * requested and the notification refreshed.
 */
class StorageStateReceiver extends BroadcastReceiver {

    private final DownloadService.LocalReceiver receiver;

    StorageStateReceiver(DownloadService.LocalReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so extra actions in the registration have no effect.
        if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
            Intent storageOk = new Intent("com.branovex.downloads.action.storage_ok");
            storageOk.addCategory("com.branovex.intent.downloads");
            // A direct call, not a broadcast, so the event reaches only this receiver, on the
            // thread running onReceive.
            receiver.onReceive(context, storageOk);
        }
    }
}
