/*
 * Watches timed metadata for DASH event messages whose scheme URI starts with the callback URN.
 * For each one that carries message data, it queues a DashCallbackTask on a private single-thread
 * executor. The task stores its open connection in this listener's connection field under the
 * listener's lock, which is how shutdown can stop the executor and also disconnect a request still
 * in flight.
 */
package com.branovex.android.player;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DashCallbackListener implements MetadataListener {

    final int connectTimeout;
    final int readTimeout;

    HttpURLConnection connection;
    private ExecutorService executor;

    DashCallbackListener(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // One thread means callbacks run one at a time in arrival order, so two tasks never need
        // the shared connection field at once.
        this.executor = Executors.newSingleThreadExecutor();
    }


    private static boolean isDashCallbackUrn(String schemeIdUri, String value) {
        return schemeIdUri != null && schemeIdUri.startsWith("urn:mpeg:dash:event:callback");
    }

    void shutdown() {
        // Drops queued callbacks and interrupts the running one; the disconnect below, taken under
        // the same lock the task uses, also closes any connection that task has open.
        executor.shutdownNow();
        synchronized (this) {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean enabled;

    @Override
    public void onMetadata(List<Metadata.Entry> metadata) {
        if(!enabled) {
            for (Metadata.Entry entry : metadata) {
                if (entry instanceof EventMessage) {
                    EventMessage eventMessage = (EventMessage) entry;
                    if (isDashCallbackUrn(eventMessage.schemeIdUri, eventMessage.value)) {
                        // Events without data are skipped because the task reads the callback URL
                        // from this payload.
                        if (eventMessage.messageData != null) {
                            // After shutdown, execute would throw RejectedExecutionException, so
                            // the event is logged and dropped instead.
                            if (!executor.isShutdown()) {
                                executor.execute(new DashCallbackTask(this, eventMessage));
                            } else {
                                Logger.error("DashCallbackListener", "Dash callback is ignored, executor was terminated");
                            }
                        }
                    }
                }
            }
        }
    }

    void setEnabled(boolean b) {
        // The field gets the negation of the argument: setEnabled(true) leaves enabled false, the
        // only state in which onMetadata queues callbacks, and setEnabled(false) stops dispatch.
        this.enabled = !b;
    }
}
