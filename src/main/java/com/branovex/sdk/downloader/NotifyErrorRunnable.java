/*
 * Delivers a manifest load failure to the loader's listener once posted to the main handler.
 */
package com.branovex.sdk.downloader;

class NotifyErrorRunnable implements Runnable {
    final ManifestLoader loader;
    final Exception error;

    NotifyErrorRunnable(ManifestLoader loader, Exception error) {
        this.loader = loader;
        this.error = error;
    }

    public void run() {
        loader.listener.onError(error);
    }
}
