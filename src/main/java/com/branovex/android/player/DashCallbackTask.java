/*
 * Performs one DASH callback. It decodes the event's message data as a UTF-8 URL, opens an HTTP
 * connection with the owner's timeouts and logs the response code. The connection is published in
 * the owner's connection field so the owner's shutdown can disconnect it, and the finally block
 * always disconnects and clears it, whether the request succeeds or fails.
 */
package com.branovex.android.player;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;

class DashCallbackTask implements Runnable {
    final DashCallbackListener owner;
    final EventMessage message;

    DashCallbackTask(DashCallbackListener owner, EventMessage message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            URL endpointUrl = new URL(Util.fromUtf8Bytes(message.messageData));
            Logger.debug("DashCallbackListener", "Executing dash callback to:" + endpointUrl.toString());

            synchronized (owner) {
                // Assigned under the owner's lock, the same lock shutdown takes before
                // disconnecting, so shutdown sees either no connection or this one.
                owner.connection = (HttpURLConnection) endpointUrl.openConnection();
            }
            owner.connection.setConnectTimeout(owner.connectTimeout);
            owner.connection.setReadTimeout(owner.readTimeout);

            owner.connection.connect();
            // getResponseCode sends the request and waits for the status line; the response body
            // is never read.
            Logger.debug("DashCallbackListener", "Dash callback response: " + owner.connection.getResponseCode());
        } catch (Exception ex) {
            // Any failure ends here and is only logged: a malformed URL in the payload, a timeout,
            // or a disconnect caused by shutdown.
            Logger.error("DashCallbackListener", "Error while executing dash callback: " + ex.toString());
        } finally {
            synchronized (owner) {
                // Null when the URL failed to parse before any connection was opened.
                if (owner.connection != null) {
                    owner.connection.disconnect();
                    owner.connection = null;
                }
            }
        }
    }
}
