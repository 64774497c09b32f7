/*
 * Uploads pings waiting in table 2 of the ping cache, sending at most one per scheduler tick. Each
 * tick takes a lock and sorts the pending entries. It then picks the first entry that is not
 * already in flight, builds its final URL and sends it through the request manager. The inner
 * callback marks the ping as in flight and counts its attempts, in two maps shared with the outer
 * task. A successful response deletes the cached ping; a failure usually leaves it in the cache
 * for a later tick.
 */
package app.pendinguploads;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

class PendingUploadTask extends TaskScheduler.ScheduledTask {
    /**
     * Held for the whole body of onTick, so two ticks never work on the cache and the maps at the
     * same time; the callbacks below do not take it.
     */
    private Lock lock2 = new ReentrantLock();
    private SdkCore context = null;
    private PingManager pingManager = null;
    /**
     * Ids of pings whose request was created but has not yet reported a response or failure.
     */
    private Map<Long, PendingPingTask> pendingPings = null;
    /**
     * Package-visible count of requests created per ping id; it is cleared on success or when the
     * ping is dropped.
     */
    Map<Long, Integer> pingAttempts = null;


    public PendingUploadTask(final TaskScheduler scheduler, long frequency, final SdkCore context) {
        // The period never drops below 1000: a frequency of 500 is raised to 1000, while 5000 is
        // kept as given.
        scheduler.super("AppPendingUpload", 0, (frequency > 1000) ? frequency : 1000);
        this.context = context;
        this.pingManager = context.getPingManager();
        this.pendingPings = new HashMap<Long, PendingPingTask>();
        this.pingAttempts = new HashMap<Long, Integer>();
    }

    @Override
    public boolean onTick() {
        final PingCache cache = context.getCache();
        final SettingsStore settings = context.getSettings();
        final RequestManager requestManager = context.getRequestManager();
        final ProcessorManager processorManager = context.getProcessorManager();

        if (cache == null || settings == null || requestManager == null ||
                processorManager == null || pingManager == null) {
            context.log(10, 'E', "Could not upload pings from PENDING. Missing cache, config, request manager or processor manager objects");
            return false;
        }

        try {
            lock2.lock();

            if (cache.count() > 0) {

                // Pings are not dropped here: while the ping manager is not ready, paused or
                // suppressed, or settings are not configured, the tick just returns and the
                // entries stay cached.
                if (!pingManager.isReady() || pingManager.isPaused() || !settings.isConfigured()
                        || pingManager.isSuppressed()) {
                    return true;
                }

                // table 2 holds the pending pings
                List<PingCache.CachedPing> items = cache.query(2, -1, -1, 0, true);
                // The comparator is given this task, so it can reach the task's state when
                // deciding which entry is tried first.
                Collections.sort(items, new CountComparator(this));

                // only the first ping that is not already being uploaded is sent per run
                for (PingCache.CachedPing obj : items) {
                    long pingId = obj.getPingId();

                    // Ids stay in pendingPings from the PendingPingTask constructor until
                    // onResponse or onFailure, so a ping is never queued twice at once.
                    if ((pendingPings != null) && pendingPings.containsKey(pingId)) {
                        continue;
                    }

                    // Declared outside the inner try so the catch blocks can include the endpoint
                    // in their log messages.
                    String endpoint = "";

                    try {

                        final Processor processor = processorManager.findProcessor(obj.getProcessorId());
                        ParamSet params = null;

                        if (processor != null) {
                            endpoint = processor.getEndpoint();
                            params = processor.getParams();
                        }

                        String url = "";

                        String payload = obj.getPayload();
                        int type = obj.getType();

                        // type 7: the payload still has to be built into a ping URL
                        if (type == 7) {

                            if (params != null && endpoint != null && !endpoint.isEmpty()) {
                                if ((payload != null) && !payload.isEmpty()) {
                                    JSONObject dict = new JSONObject(payload);
                                    // Values in the cached JSON payload are loaded into the
                                    // processor's parameter set before the URL is built from the
                                    // endpoint.
                                    params.load(dict);
                                }
                                url = params.build(endpoint);

                                if (!url.isEmpty()) {
                                    String nolLimit = params.get("nol_limitad");
                                    String nolOptOut = params.get("nol_useroptout");

                                    if (nolLimit != null && nolOptOut != null) {
                                        try {
                                            // The opt-out flag is applied only when both
                                            // parameters exist, and the limit must parse as an
                                            // integer; for example, a limit of "abc" logs the
                                            // error and leaves the URL unchanged.
                                            url = pingManager.applyOptOut(url, nolOptOut, Integer.parseInt(nolLimit));
                                        } catch (NumberFormatException ex) {
                                            context.log(ex, 'E', "Error while adding optout flag to parsed ping");
                                        }
                                    }

                                    context.log('D', "generate PING from PENDING");
                                    // Once built, the ping is sent as type 3, so type 3 becomes
                                    // its request priority.
                                    type = 3;
                                } else {
                                    context.log('W', "parsing failed. Can't send PING from PENDING");
                                }
                            } else {
                                context.log('W', "no dictionary or URL to parse. Can't send PING from PENDING");
                            }
                        }

                        if (type != 7) {

                            // For types other than 7, the stored payload is already the URL.
                            if (url.isEmpty()) {
                                url = payload;
                            }

                            if (url != null && !url.isEmpty()) {

                                int processorId = obj.getProcessorId();
                                long timestamp = obj.getTimestamp();
                                Processor processorObj = processorManager.findProcessor(processorId);
                                // For processors whose code is not 9, the placeholder takes the
                                // real send time and the delay since the ping was stored is
                                // appended. For example, stored at 1000 and sent at 4000 gives
                                // vtoff=3000.
                                if (processorObj != null && (processorObj.getCode() != 9)) {
                                    long nowTimestamp = PingManager.nowMillis();
                                    long timestampMillis = (nowTimestamp - timestamp);
                                    url = url.replace("DEFAULTSENDTIME", String.valueOf(nowTimestamp));
                                    // A negative difference, meaning the stored time lies ahead of
                                    // now, adds no offset.
                                    if (timestampMillis >= 0) {
                                        url += "&vtoff=" + timestampMillis;
                                    }
                                }
                                if (type != 15) {
                                    url += PingManager.extraParams();
                                }

                                // Covers code-9 processors and unknown processors, which skipped
                                // the replacement above, so the placeholder never reaches the
                                // server.
                                final String urlFinal = url.contains("DEFAULTSENDTIME") ? url.replace("DEFAULTSENDTIME", String.valueOf(PingManager.nowMillis())) : url;
                                String category = obj.getCategory();
                                String label = obj.getLabel();

                                PendingPingTask request = new PendingPingTask(requestManager, urlFinal, pingId, type, processorId, timestamp, category, label);
                                request.send();
                            }
                        }

                    } catch (RuntimeException ex) {
                        context.log(ex, 10, 'E', "RuntimeException occurred. Failed sending pending ping from PENDING: %s", endpoint);
                    } catch (Exception ex) {
                        context.log(ex, 10, 'E', "Exception occurred. Failed sending pending ping from PENDING: %s", endpoint);
                    }
                    // Reached whether or not the ping was sent or an exception was caught, so each
                    // tick tries only one candidate and never moves on to the next entry.
                    break;
                }
            } else {
                context.log('D', "No more pending pings to upload");
                return false;
            }

            return true;

        } catch (RuntimeException ex) {

            context.log(ex, 'E', "RuntimeException occurred. Error while sending pending pings from PENDING to Census");
        } catch (Exception ex) {

            context.log(ex, 'E', "Exception occurred. Error while sending pending pings from PENDING to Census");
        } catch (Error ex) {
            context.log(ex, 'E', "An unrecoverable error encountered inside AppTaskPendingUploader#execute : %s ", ex.getMessage());
        } finally {
            if (lock2 != null) {
                // Also runs on the early returns inside the try, so the lock is released on every
                // path.
                lock2.unlock();
            }
        }
        return true;
    }

    /**
     * Inner class, so it shares the outer task's maps and context; a fresh instance is created for
     * each send attempt.
     */
    public class PendingPingTask extends RequestManager.RequestCallback {

        RequestManager.Request request = null;
        int priority = 18;
        Long pingId = (long) (-1);
        String payload = null;
        long timestamp = 0;

        public PendingPingTask(final RequestManager requestManager, final String payload, long pingId, int type, int processorId, long timestamp, String category, String label) {
            requestManager.super("AppTaskPendingUploader");
            // The request reports back to this object, whose callbacks update the cache and the
            // shared maps.
            request = requestManager.new Request("AppTaskPendingUploader", this, 60000, 60000, false);
            request.setLabel(label);
            request.setCategory(category);
            this.pingId = pingId;

            if (pendingPings != null) {
                // Registering here, before send, makes later ticks skip this id until a callback
                // removes it.
                pendingPings.put(this.pingId, this);
            }
            if (pingAttempts != null) {
                Integer numAttempts = pingAttempts.get(this.pingId);
                // The first attempt stores 1 and each later attempt adds 1, for example 1, then 2,
                // then 3 across three ticks.
                numAttempts = (numAttempts != null) ? (numAttempts + 1) : 1;
                pingAttempts.put(this.pingId, numAttempts);
            }

            // The ping type is passed to send as the request priority.
            this.priority = type;
            this.timestamp = timestamp;
            this.payload = payload;
        }

        @Override
        public void onStart(String s, long l) {

        }

        @Override
        public void onFinish(String s, long l) {

        }

        @Override
        public void onResponse(String s, long l, RequestManager.Response response) {

            context.log('D', "PENDING UPLOAD ended successfully");

            context.log('D', "Sent pending data ping successfully - %s", ((payload != null && !payload.isEmpty()) ? payload : "EMPTY"));
            // Success removes the ping from pending table 2 for good.
            context.getCache().remove(2, pingId);

            if (pingAttempts != null) {
                pingAttempts.remove(pingId);
            }

            if ((pendingPings != null) && pendingPings.containsKey(pingId)) {
                pendingPings.remove(pingId);
            }

        }

        @Override
        public void onFailure(String s, long l, Exception e) {

            context.log(9, 'E', "Failed to send data ping from PENDING table");
            context.log('D', "Failed sending pending data ping - %s", ((payload != null && !payload.isEmpty()) ? payload : "EMPTY"));

            Integer numAttempts = (pingAttempts != null) ? pingAttempts.get(pingId) : null;
            // The ping is dropped only when no count is recorded or the count has reached
            // Integer.MAX_VALUE; otherwise it stays cached and is retried.
            if ((numAttempts == null) || (numAttempts >= Integer.MAX_VALUE)) {
                context.getCache().remove(2, pingId);

                if (pingAttempts != null) {
                    pingAttempts.remove(pingId);
                }
            }

            // Clearing the in-flight mark makes the ping eligible again on the next tick.
            if ((pendingPings != null) && pendingPings.containsKey(pingId)) {
                pendingPings.remove(pingId);
            }

        }

        public void send() {

            // Table 2, the URL, the type as priority and the stored timestamp are passed to the
            // request; a null request or a refused send is only logged.
            if (request == null || !request.send(2, payload, priority, timestamp)) {

                context.log(9, 'E', "Failed sending message (for pending table): %s", payload);
            }
        }
    }
}
