/*
 * Extends the library HTTP source in three ways: it appends the configured query parameters to
 * every request URI, it follows 307 and 308 redirects that the parent rejects as invalid response
 * codes, and on close it can read off the unread response body within a time limit before closing.
 * open drives the redirect loop by calling reopenOnRedirect, which resolves the Location header
 * through handleRedirect and reopens through the parent. Connection and read timeouts come from
 * the NetworkConfiguration for the given type.
 */
package com.branovex.android.network;

import android.net.TrafficStats;
import android.net.Uri;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A custom network data source to deal better with connection draining etc.
 */
class CustomHttpDataSource extends DefaultHttpDataSource {

    /**
     * Supplies the per-type timeouts and the drainConnectionTimeoutMs read in close.
     */
    private final NetworkConfiguration config;
    /**
     * Appended to the first request URI and again to each redirect target; may be null.
     */
    private final Map<String, String> queryParams;

    CustomHttpDataSource(String userAgent, Map<String, String> queryParams, TransferListener indexDataListener, NetworkConfiguration config, int type) {
        super(userAgent, config.getConnectionTimeoutMs(type), config.getReadTimeoutMs(type), false, null, null);
        if (indexDataListener != null) {
            addTransferListener(indexDataListener);
        }
        this.queryParams = queryParams;
        this.config = config;
    }

    /**
     * Same as the first constructor but hands the given socket factory to the parent.
     */
    CustomHttpDataSource(String userAgent, Map<String, String> queryParams, TransferListener indexDataListener, NetworkConfiguration config, int type, SSLSocketFactory sslSocketFactory) {
        super(userAgent, config.getConnectionTimeoutMs(type), config.getReadTimeoutMs(type), false, null, sslSocketFactory);
        if (indexDataListener != null) {
            addTransferListener(indexDataListener);
        }
        this.queryParams = queryParams;
        this.config = config;
    }

    /**
     * Throws the very same exception object back when the response is not a redirect it can
     * follow, which open detects by identity to stop looping; otherwise opens the resolved target
     * and returns its length or throws the new failure.
     */
    private long reopenOnRedirect(InvalidResponseCodeException e, DataSpec dataSpec) throws HttpDataSourceException {
        int responseCode = e.responseCode;
        if (!(responseCode == 307 || responseCode == 308)) {
            // Only 307 and 308 redirects are handled here.
            throw e;
        }
        List<String> locationHeaders = e.headerFields.get("Location");
        if (locationHeaders == null || locationHeaders.size() != 1) {
            // Missing or multiple locations are unsupported.
            throw e;
        }
        URL url;
        try {
            // The base is the spec that received the redirect, so a relative Location resolves
            // against the latest hop.
            url = new URL(dataSpec.uri.toString());
        } catch (MalformedURLException e2) {
            Logger.error("CustomHttpDataSource", "Unable to parse URL from from data-spec uri: " + dataSpec.uri);
            throw e;
        }
        try {
            url = handleRedirect(url, locationHeaders.get(0));
        } catch (IOException e3) {
            // Resolution errors, such as a malformed Location or a non-HTTP scheme, are wrapped
            // together with the spec.
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e3, dataSpec, 1);
        }
        Uri.Builder uri = Uri.parse(url.toString()).buildUpon();
        // Append the query parameters to the redirect target
        if (queryParams != null && queryParams.size() > 0) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                uri.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        // super.open bypasses this class's open, so no nested redirect loop starts; a further
        // redirect comes back as a new exception to the loop in open.
        return super.open(new DataSpec(uri.build(), dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags));
    }

    private static URL handleRedirect(URL originalUrl, String location) throws IOException {
        if (location == null) {
            throw new ProtocolException("Null location redirect");
        } else {
            URL url = new URL(originalUrl, location);
            String protocol = url.getProtocol();
            if ("https".equals(protocol) || "http".equals(protocol)) {
                return url;
            } else {
                throw new ProtocolException("Unsupported protocol redirect: " + protocol);
            }
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        // Try to drain the connection, if enabled, so that it can be reused.
        HttpURLConnection connection = getConnection();
        // Draining runs only when bytes are left unread, a connection exists and the configured
        // timeout is positive.
        if (bytesRemaining() > 0 && connection != null && config.drainConnectionTimeoutMs > 0) {
            // Thread.interrupted also clears the thread's interrupt flag before the reads below.
            if (Thread.interrupted()) {
                Logger.debug("CustomHttpDataSource", "Trying to drain connection on interrupted thread!");
            }
            long startOfDrain = System.currentTimeMillis();
            boolean performedFullDrain = true;
            try {
                InputStream input = connection.getInputStream();
                byte[] dummy = new byte[8192];
                // Read continuously until the end of the stream.
                while (input.read(dummy) != -1) {
                    // Check if we cross time-limits for the drain
                    long now = System.currentTimeMillis();
                    // Elapsed time is checked only after each read returns, so one blocking read
                    // can run past the limit; with a 500 ms limit, a read that finishes at 520 ms
                    // ends the drain as incomplete.
                    if (now - startOfDrain > config.drainConnectionTimeoutMs) {
                        performedFullDrain = false;
                        break;
                    }
                }
                if (!performedFullDrain) {
                    Logger.info("CustomHttpDataSource", "Unable to drain the connection in time. The connection will " +
                            "likely not be reused! Time: " + (System.currentTimeMillis() - startOfDrain) + "ms");
                } else {
                    Logger.debug("CustomHttpDataSource", "Successfully drained the open connection in " + (System.currentTimeMillis() - startOfDrain) + "ms");
                }
            } catch (IOException e) {
                // Log and continue with closing.
                Logger.error("CustomHttpDataSource", "Error while draining closed connection.", e);
            }
        }
        // Runs whether draining succeeded, timed out, failed or was skipped.
        super.close();
    }

    @Override
    public long open(DataSpec originalDataSpec) throws HttpDataSourceException {
        // Append the query parameters to the request URI
        DataSpec dataSpec = originalDataSpec;
        // A new spec with the same fields is built, leaving the caller's spec untouched.
        if (queryParams != null && queryParams.size() > 0) {
            Uri.Builder uri = originalDataSpec.uri.buildUpon();
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                uri.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            dataSpec = new DataSpec(uri.build(), originalDataSpec.httpBody, originalDataSpec.absoluteStreamPosition, originalDataSpec.position, originalDataSpec.length, originalDataSpec.key, originalDataSpec.flags);
        }

        int attempts = 0;
        try {
            // Tag the socket traffic of this thread with its id, if no tag is set yet
            if (TrafficStats.getThreadStatsTag() < 0) {
                long threadId = Thread.currentThread().getId();
                // A thread id that does not fit below Integer.MAX_VALUE leaves the thread untagged
                // instead of being truncated.
                if (threadId < Integer.MAX_VALUE) {
                    TrafficStats.setThreadStatsTag((int) threadId);
                }
            }

            return super.open(dataSpec);
        } catch (InvalidResponseCodeException e) {
            InvalidResponseCodeException lastException = e;
            // Super class does not follow these redirects, let's try the redirect ourselves!
            // Give it a total of 20 attempts to get around a recursive loop
            while (true) {
                // attempts counts follow-ups: values 0 to 19 pass, so at most 20 redirects are
                // tried before the last failure is thrown.
                if (attempts++ >= 20) {
                    // We keep failing
                    throw lastException;
                }
                try {
                    // Each hop uses the spec carried by the latest exception, which after a
                    // followed redirect is the rewritten target.
                    return reopenOnRedirect(lastException, lastException.dataSpec);
                } catch (InvalidResponseCodeException e2) {
                    // The same object back means reopenOnRedirect refused it; a different one is a
                    // fresh response from the target, possibly another redirect, so the loop goes
                    // on.
                    if (lastException == e2) {
                        // The response was not a redirect we can follow
                        throw lastException;
                    }
                    lastException = e2;
                }
            }
        }
    }

}
