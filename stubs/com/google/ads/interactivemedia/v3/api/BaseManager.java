// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the ads and stream managers share: the listeners of their ad events and errors. */
abstract class BaseManager {

    final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }
}
