/*
 * Fans events out to a list of StreamManagerListener objects. Each notify method calls the same
 * callback on every registered listener, in registration order. onCmsConnected fires onReady and
 * then onConnected, and refresh fires onConnected alone. addStream reports only through onError
 * and onAssetAdded. The ServiceConnection in connection is built around this manager.
 */
package com.branovex.playmaker.app;

import android.content.ServiceConnection;

import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.playmaker.app.streamlist.StreamsPresenter;

import java.util.ArrayList;
import java.util.List;

public class CmsStreamManager {

    public static final String TAG = StreamsPresenter.class.getCanonicalName();

    public interface StreamManagerListener {
        void onReady();
        void onAssetAdded();
        void onError(String reason);
        void onDisconnected();
        void onConnected();
    }

    CmsService.Local cmsService;
    /**
     * This is a plain ArrayList, so a listener added twice is notified twice, and adding or
     * removing a listener from inside a callback during a notify loop can throw
     * ConcurrentModificationException.
     */
    List<StreamManagerListener> listeners = new ArrayList<>();
    public final ServiceConnection connection = new StreamManagerCmsConnection(this);

    CmsStreamManager() {
    }

    private void notifyError(String reason) {
        for (CmsStreamManager.StreamManagerListener listener : listeners) {
            listener.onError(reason);
        }
    }

    private void notifyAssetAdded() {
        for (CmsStreamManager.StreamManagerListener listener : listeners) {
            listener.onAssetAdded();
        }
    }

    private void notifyReady() {
        for (CmsStreamManager.StreamManagerListener listener : listeners) {
            listener.onReady();
        }
    }

    private void notifyConnected() {
        for (CmsStreamManager.StreamManagerListener listener : listeners) {
            listener.onConnected();
        }
    }

    private void notifyDisconnected() {
        for (CmsStreamManager.StreamManagerListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    final void onCmsConnected() {
        notifyReady();
        notifyConnected();
    }

    /**
     * Re-sends only onConnected, without the onReady that a real connection also fires.
     */
    public void refresh() {
        notifyConnected();
    }

    public void addStream(Asset asset) {
        // The outcome depends only on whether cmsService has been set; the asset is not read here.
        if (cmsService != null) {
            notifyError("Add stream not implemented!");
            notifyAssetAdded();
        } else {
            notifyError("Failed to add stream.");
        }
    }

    public void addListener(StreamManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamManagerListener listener) {
        listeners.remove(listener);
    }
}
