/*
 * Turns one URL into a stored ping and, for UPLOAD, a request on the shared RequestManager; its
 * UploadCallback, running on the request worker thread, deletes the row on success or moves it to
 * PENDING on failure. The cache and request manager are fetched from core on every call.
 */
package app.pendinguploads;

/**
 * Sends ready-made ping URLs (error and EMM pings). A ping for the UPLOAD table is stored there and
 * sent at once; if that fails it moves to PENDING, where the pending uploader retries it. A ping
 * for PENDING is only stored there.
 */
class EventSender {
    private final SdkCore core;

    EventSender(SdkCore core) {
        this.core = core;
    }

    /**
     * @param table      PingCache.UPLOAD or PingCache.PENDING
     * @param processorId the processor of the ping, -1 for none
     * @param type       the ping type
     * @param timestamp  when the ping was made, in ms
     * @param url        the ping URL
     * @param method     the HTTP method of the first send
     * @param extra      a label kept with the ping, may be null
     */
    void send(int table, int processorId, int type, long timestamp, String url, String method, String extra) {
        PingCache cache = core.getCache();
        RequestManager requestManager = core.getRequestManager();
        // Nothing is stored or sent when the URL is empty or the core has no cache or request
        // manager.
        if (url == null || url.isEmpty() || cache == null || requestManager == null) {
            return;
        }
        // pingId is -1 when the cache is closed; it is used only to delete the UPLOAD row later.
        long pingId = cache.insert(table, processorId, type, timestamp, url, method, extra);
        if (table != PingCache.UPLOAD) {
            core.onPingQueued();
            return;
        }
        UploadCallback callback = new UploadCallback(requestManager, cache, pingId, processorId, type, timestamp, url, method, extra);
        // 30 s connect and read timeouts, and redirects are not followed, so a 3xx reply counts as
        // a failure.
        RequestManager.Request request = requestManager.new Request("AppUploader", callback, 30000, 30000, false);
        request.setMethod(method);
        request.setCategory(method);
        request.setLabel(extra);
        // The ping type is passed as the request priority and the ping time as its timestamp, so
        // lower types and then older pings leave the queue first. A refused request never calls
        // back, so the ping is moved here instead.
        if (!request.send(table, url, type, timestamp)) {
            callback.moveToPending();
        }
    }

    private class UploadCallback extends RequestManager.RequestCallback {
        private final PingCache cache;
        private final long pingId;
        private final int processorId;
        private final int type;
        private final long timestamp;
        private final String url;
        private final String method;
        private final String extra;

        UploadCallback(RequestManager requestManager, PingCache cache, long pingId, int processorId, int type,
                       long timestamp, String url, String method, String extra) {
            requestManager.super("AppUploader");
            this.cache = cache;
            this.pingId = pingId;
            this.processorId = processorId;
            this.type = type;
            this.timestamp = timestamp;
            this.url = url;
            this.method = method;
            this.extra = extra;
        }

        void moveToPending() {
            // Deleting before inserting keeps the ping out of both tables at once; the PENDING row
            // gets a new id but keeps the original timestamp, so it keeps its place in timestamp
            // order.
            cache.remove(PingCache.UPLOAD, pingId);
            cache.insert(PingCache.PENDING, processorId, type, timestamp, url, method, extra);
            core.onPingQueued();
        }

        @Override
        public void onStart(String tag, long time) {
        }

        @Override
        public void onResponse(String tag, long time, RequestManager.Response response) {
            core.log('D', "Sent ping - %s", url);
            // A 2xx reply ends the ping's life: its UPLOAD row is deleted and nothing else is
            // kept.
            cache.remove(PingCache.UPLOAD, pingId);
        }

        @Override
        public void onFailure(String tag, long time, Exception e) {
            core.log('D', "Failed sending ping, moved to PENDING - %s", url);
            moveToPending();
        }

        @Override
        public void onFinish(String tag, long time) {
        }
    }
}
