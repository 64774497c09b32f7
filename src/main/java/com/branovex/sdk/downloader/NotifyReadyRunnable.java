/*
 * Delivers a finished Download to the loader's listener's onManifestLoaded once posted to the main
 * handler.
 */
package com.branovex.sdk.downloader;

class NotifyReadyRunnable implements Runnable {
    final ManifestLoader loader;
    final Download download;

    NotifyReadyRunnable(ManifestLoader loader, Download download) {
        this.loader = loader;
        this.download = download;
    }

    public void run() {
        loader.listener.onManifestLoaded(download);
    }
}
