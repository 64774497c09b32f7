/*
 * send stamps a Request with source, URL, priority, timestamp and a sequence number and hands it
 * to a fixed-size pool whose queue orders waiting requests by compareTo. A worker opens an
 * HttpURLConnection, reads the body and calls back in the order onStart, onResponse or onFailure,
 * onFinish. close sets a flag so new sends fail while work already queued still runs.
 */
package app.pendinguploads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends HTTP requests on its own worker threads. Requests waiting for a thread go out in order of
 * priority (lower first), then timestamp. The outcome is reported to the request's callback.
 */
class RequestManager {
    private final SdkCore logger;
    private final ThreadPoolExecutor executor;
    /**
     * Shared counter giving each sent request a unique order, the last tie-breaker in compareTo.
     */
    private final AtomicLong sequence = new AtomicLong();
    private volatile boolean closed = false;

    RequestManager(int threads, SdkCore logger) {
        this.logger = logger;
        // At least one thread; core and maximum size are equal, so the pool never grows beyond
        // count.
        int count = Math.max(1, threads);
        // The unbounded PriorityBlockingQueue never fills, so execute refuses work only after
        // shutdown; it orders by Comparable, which Request implements.
        executor = new ThreadPoolExecutor(count, count, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AppRequestManager");
                // Daemon threads do not keep the JVM alive when it exits.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Idle workers end after 30 s, so a quiet manager holds no threads and starts one again on
        // the next send.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Requests already handed over still run; later sends are refused.
     */
    void close() {
        closed = true;
        // shutdown still runs queued requests; the flag makes send return false before execute is
        // tried.
        executor.shutdown();
    }

    /**
     * Told about one request: onStart when it begins, then onResponse (HTTP 2xx) or onFailure,
     * then onFinish.
     */
    abstract class RequestCallback {
        final String tag;

        RequestCallback(String tag) {
            this.tag = tag;
        }

        public abstract void onStart(String tag, long time);

        public abstract void onResponse(String tag, long time, Response response);

        public abstract void onFailure(String tag, long time, Exception e);

        public abstract void onFinish(String tag, long time);
    }

    /**
     * A received HTTP response.
     */
    static class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Runs on a worker thread; method, label and category must be set before send, because run
     * reads them there.
     */
    class Request implements Runnable, Comparable<Request> {
        private final String tag;
        private final RequestCallback callback;
        private final int connectTimeoutMs;
        private final int readTimeoutMs;
        private final boolean followRedirects;
        private String method = "GET";
        private String label = "";
        private String category = "";
        private String url;
        private int source;
        private int priority;
        private long timestamp;
        private long order;

        Request(String tag, RequestCallback callback, int connectTimeoutMs, int readTimeoutMs, boolean followRedirects) {
            this.tag = tag;
            this.callback = callback;
            this.connectTimeoutMs = connectTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
            this.followRedirects = followRedirects;
        }

        void setMethod(String method) {
            this.method = method;
        }

        void setLabel(String label) {
            this.label = label;
        }

        void setCategory(String category) {
            this.category = category;
        }

        /**
         * Hands the request to a worker. source names where the URL came from (a PingCache table,
         * or 5 for CAT pings) and timestamp is the ping's time, -1 for none. Returns false when
         * the URL is empty or the manager is closed.
         */
        boolean send(int source, String url, int priority, long timestamp) {
            if (closed || url == null || url.isEmpty()) {
                return false;
            }
            this.source = source;
            this.url = url;
            this.priority = priority;
            // A negative timestamp becomes the send time, so such a request sorts among the others
            // by when it was sent.
            this.timestamp = (timestamp < 0) ? System.currentTimeMillis() : timestamp;
            this.order = sequence.getAndIncrement();
            try {
                // A free worker takes the request at once; the priority order only affects
                // requests that wait in the queue.
                executor.execute(this);
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }

        @Override
        public int compareTo(Request other) {
            // Example: priorities 1 and 2 put the 1 first; with equal priority, timestamps 900 and
            // 1000 put 900 first; when both are equal, the earlier send wins.
            if (priority != other.priority) {
                return (priority < other.priority) ? -1 : 1;
            }
            if (timestamp != other.timestamp) {
                return (timestamp < other.timestamp) ? -1 : 1;
            }
            return Long.compare(order, other.order);
        }

        @Override
        public void run() {
            // A null callback is allowed; the request is then sent without anyone being told.
            if (callback != null) {
                callback.onStart(tag, System.currentTimeMillis());
            }
            Response response = null;
            Exception failure = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setInstanceFollowRedirects(followRedirects);
                connection.setUseCaches(false);
                connection.setRequestMethod(method);
                // A POST carries an empty body: fixed length 0, and the output stream is closed
                // before the response is read.
                if ("POST".equals(method)) {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(0);
                    connection.getOutputStream().close();
                }
                int code = connection.getResponseCode();
                // For 4xx and 5xx the body is in the error stream, which may be null, and that
                // gives an empty body.
                InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
                String body = (in != null) ? readAll(in) : "";
                logger.log('D', "%s %s (%s/%s, from %d): HTTP %d", method, url, category, label, source, code);
                // Only 2xx makes a response; any other code, including a 3xx when redirects are
                // off, becomes an IOException for onFailure.
                if (code >= 200 && code < 300) {
                    response = new Response(code, body);
                } else {
                    failure = new IOException("HTTP " + code + " for " + url);
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeExceptions are caught too, so an unexpected error in the connection code
                // still reaches onFailure instead of ending the worker.
                logger.log(e, 'D', "%s %s (%s/%s, from %d) failed", method, url, category, label, source);
                failure = e;
            } finally {
                // disconnect runs on every path and releases the connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (callback != null) {
                try {
                    if (response != null) {
                        callback.onResponse(tag, System.currentTimeMillis(), response);
                    } else {
                        callback.onFailure(tag, System.currentTimeMillis(), failure);
                    }
                } finally {
                    // onFinish runs even when onResponse or onFailure throws.
                    callback.onFinish(tag, System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Reads to the end and closes the stream even on failure; the bytes are decoded as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
