/*
 * Collects named API events on a bounded in-memory queue. A background thread turns each event
 * into a POST ping when the nol_catURL template of a dictionary copy resolves to a non-empty URL.
 * Callers must call startQueue to create the queue thread, startWorker to start it, and
 * setEnabled(true) to build the dictionary and let the thread take events. queueEvent does nothing
 * before startQueue or after stopQueue. The outer fields logger, dictionary and requestManager are
 * shared with the worker thread and the ping callback, and the worker sets them to null when it
 * exits.
 */
package app.pendinguploads;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The ApiLogger sends app_cat pings for the queued api events
 */
class ApiLogger {

    private SdkCore logger;
    /**
     * Copy of the config dictionary, rebuilt on every setEnabled(true); until then it is null, and
     * the worker thread drops every event it takes.
     */
    private Dictionary dictionary;
    /**
     * Null until startQueue and again after stopQueue; every method here that uses it checks for
     * null first.
     */
    private ApiInfoQueue queue;
    /**< app_cat ping queue that manages async requests */
    private RequestManager requestManager;
    /**< request manager instance */

    ApiLogger(SdkCore logger){
        this.logger = logger;
        // Built once, with the argument 2, and shared by every CatPingRequest; once the worker
        // thread sets it to null, sendPing returns false.
        requestManager = new RequestManager(2, logger);
    }

    /**
     * Returns a new Dictionary made from the config's dictionary and the logger, or null when the
     * logger, its config or that dictionary is missing.
     */
    private Dictionary buildDictionary(){
        if(logger != null){
            Config config = logger.getConfig();
            if(config != null) {
                Dictionary dictionary = config.getDictionary();
                if (dictionary != null) {
                    return new Dictionary( dictionary, logger);
                }
            }
        }
        return null;
    }

    void startQueue(){
        // Only creates the thread object; events can be queued from now on, but none are taken
        // until startWorker and setEnabled(true) are called.
        queue = createQueue();
    }

    void logEvent(String eventType) {
        queueEvent(eventType, "");
    }

    /**
     * The value is sent as its decimal text, so 42 becomes the param "42"; logEvent passes an
     * empty param instead.
     */
    void logEventWithValue(String eventType, long value) {
        queueEvent(eventType, String.valueOf(value));
    }

    /** Queues a new api event for processing */
    void queueEvent(String eventType, String param) {

        // An empty param is allowed, but a null or empty event type, a null param or a missing
        // queue drops the event without logging.
        if((eventType == null) || eventType.isEmpty() || (param == null) || (queue == null)){
            return;
        }

        ApiInfo apiInfo = new ApiInfo();
        apiInfo.setEventType(eventType);
        apiInfo.setParam(param);

        // False means the queue was shut down or the put failed; a full queue is emptied rather
        // than refusing the new item.
        boolean added = queue.enqueue(apiInfo);
        if(logger != null){
            if(added){
                logger.log( 'D', "Successfully added the api info to queue ");
            } else {
                logger.log( 'D', "Failed to add the api info to queue ");
            }
        }
    }

    /** Enables or disables the processing of the app_cat ping queue */
    void setEnabled(boolean enabled){
        if(queue != null) {
            if (enabled) {
                // The dictionary is rebuilt before processing is switched on, so the worker uses a
                // fresh copy; disabling keeps the old copy.
                dictionary = buildDictionary();
            }
            // While processing is off, queued events stay pending instead of being dropped.
            queue.setProcessing(enabled);
        }
    }

    /** Starts the queue processor */
    void startWorker(){
        if(queue != null) {
            queue.start();
        }
    }

    /** Creates the app_cat ping queue */
    ApiInfoQueue createQueue(){
        return new ApiInfoQueue();
    }

    /** Stops the app_cat ping queue */
    void stopQueue(){
        if(queue != null) {
            queue.shutdown();
            // Clearing the reference makes later queueEvent calls no-ops, even while the thread is
            // still taking the terminator.
            queue = null;
        }
    }

    /**
     * One queued item: an event type with its string param, or a terminator that tells the worker
     * thread to stop.
     */
    static class ApiInfo{
        private String eventType = "";
        private String param = "";
        private boolean terminator;

        String getEventType() {
            return eventType;
        }

        void setEventType(String eventType) {
            this.eventType = eventType;
        }

        void setTerminator(boolean terminator){
            this.terminator = terminator;
        }

        String getParam() {
            return param;
        }

        void setParam(String param) {
            this.param = param;
        }

        boolean isTerminator(){
            return terminator;
        }
    }

    /**
     * The app_cat ping queue responsible for processing the app cat pings.
     */
    class ApiInfoQueue extends Thread {
        private volatile boolean running = true; /**< defines the status of the activity thread */
        private volatile boolean enabled = false;
        /**
         * Holds at most 60 items; enqueue clears it when that limit is reached.
         */
        BlockingQueue<ApiInfo> pending = new ArrayBlockingQueue<>(60);

        void shutdown() {
            if(pending != null) {
                pending.clear();
                // running is forced true so that enqueue accepts the terminator, and enabled is
                // forced true so that the run loop takes it even if processing was off; the clear
                // above discards the earlier pending events.
                running = true;
                enabled = true;

                ApiInfo apiInfo = new ApiInfo();
                apiInfo.setTerminator(true);
                enqueue(apiInfo);
            }

            if (logger != null) {
                logger.log( 'D', "Closing AppCatApiLoggerQueueManager");
            }
        }

        void processEvent(String eventType, String param){

            // The dictionary is only set by setEnabled(true), so events taken before that are
            // dropped here.
            if((logger == null) || (dictionary == null) || (eventType == null) || eventType.isEmpty() || param == null){
                return;
            }

            DeviceInfo deviceInfo = logger.getDeviceInfo();
            String deviceId = "";
            String instId = "";
            // Without device info, the device and instance ids are sent as empty strings.
            if(deviceInfo != null) {
                deviceId = deviceInfo.getDeviceId();
                instId = String.valueOf(deviceInfo.getInstanceId());
            }

            String sendTime = String.valueOf(DeviceInfo.getSendTime());

            //Populate the default dictionary values
            dictionary.put("nol_eventtype", eventType);
            // These keys are overwritten on the shared dictionary copy for every event, so the URL
            // resolved below reflects only the current event; nol_param2 is always blanked.
            dictionary.put("nol_param1", param);
            dictionary.put("nol_param2", "");
            dictionary.put("nol_instid", instId);
            dictionary.put("nol_deviceId", deviceId);
            dictionary.put("nol_sendTime", sendTime);

            String urlFormat = dictionary.get("nol_catURL");
            if ((urlFormat != null) && (!urlFormat.isEmpty())) {
                // The template is resolved against the values just put; if the result is empty, no
                // request is made.
                urlFormat = dictionary.resolve(urlFormat);
                if (!urlFormat.isEmpty()) {

                    CatPingRequest catPingRequest = new CatPingRequest();
                    // sendPing only reports whether the request was placed; the onResponse and
                    // onFailure callbacks log the outcome of the request itself.
                    if (catPingRequest.sendPing(urlFormat)) {
                        logger.log( 'D', "CAT ping request successfully placed on async queue");
                    } else {
                        logger.log( 'D', "Failed placing CAT ping request on async queue ! ");
                    }

                }
            }
        }

        public void setProcessing(boolean enabled){
            this.enabled = enabled;
            if (logger != null) {
                logger.log( 'D', enabled ? "Enabled AppCatApiLoggerQueueManager queue processing" : "Disabled AppCatApiLoggerQueueManager queue processing");
            }
        }

        /**
         * Called on the caller's thread, not the worker's. For example, with 60 items pending, the
         * 61st call clears all 60, stores only the new item and returns true.
         */
        boolean enqueue( ApiInfo apiInfo) {

            if(!running || (pending == null) || (apiInfo == null)){
                return false;
            }

            try {
                if (pending.size() >= 60) {
                    pending.clear();
                }
                pending.put(apiInfo);
                return true;
            } catch (InterruptedException ex) {
                logger.log('D', "InterruptedException occurred while queuing the api info : %s (%s) ", apiInfo.getEventType(), apiInfo.getParam());
            } catch (Exception ex) {
                logger.log('D', "Exception occurred while queuing the api info : %s (%s) ", apiInfo.getEventType(), apiInfo.getParam());
            }
            return false;
        }

        @Override
        public void run() {

            if (logger != null) {
                logger.log( 'D', "Started AppCatApiLoggerQueueManager thread");
            }

            /**
             * While the queue processor is running, process the queued app_cat pings
             */
            while (running) {
                try {

                    // take blocks until an item arrives; while processing is off, the loop only
                    // re-checks the flags.
                    if(enabled) {
                        ApiInfo apiInfo = pending.take();
                        // The terminator ends the loop without being processed, and running=false
                        // makes enqueue refuse anything further.
                        if (apiInfo.isTerminator()) {
                            running = false;
                            enabled = false;
                            continue;
                        }

                        String eventType = apiInfo.getEventType();
                        String param = apiInfo.getParam();
                        if ((eventType != null) && !eventType.isEmpty() && (param != null)) {
                            processEvent( eventType, param );
                        }
                    }
                }
                catch (InterruptedException ex) {
                    if (logger != null) {
                        logger.log( 'D', "InterruptedException occurred while de-queuing the api info : %s ", ex.getMessage());
                    }
                }
                catch (Exception ex) {
                    if (logger != null) {
                        logger.log( 'D', "Exception occurred while de-queuing the api info : %s ", ex.getMessage());
                    }
                }
            }

            // Clearing these outer fields also makes later CatPingRequest callbacks skip their
            // logging and makes sendPing return false.
            if (logger != null) {
                logger.log( 'D',"Finished AppCatApiLoggerQueueManager thread");
                logger = null;
                dictionary = null;
                requestManager = null;
            }

        }
    }

    /**
     * Request callback whose hooks only log; one instance is created per event, and it keeps the
     * Request it built.
     */
    private class CatPingRequest extends RequestManager.RequestCallback {

        RequestManager.Request request;

        CatPingRequest(){
            // Qualified superclass call that binds the callback to the current requestManager,
            // which must be non-null here or construction throws.
            requestManager.super("CatPingRequest");
        }

        @Override
        public void onStart(String tag, long ts) {
            /* do nothing */
        }

        @Override
        public void onResponse(String tag, long ts, RequestManager.Response rsp) {
            if (logger != null) {
                logger.log( 'D', "CAT ping request sent successfully !");
            }
        }

        @Override
        public void onFailure(String tag, long ts, Exception ex) {
            if (logger != null) {
                logger.log( 'D', "Error occurred while sending CAT ping request !");
            }
        }

        @Override
        public void onFinish(String tag, long ts) {
            /* do nothing */
        }

        boolean sendPing(String urlFormat){

            if((requestManager != null) && (urlFormat != null) && !urlFormat.isEmpty()) {
                // Skipped when the worker has already set requestManager to null or the URL is
                // empty.
                request = requestManager.new Request("CatPingRequest", this,
                        2 * 1000,
                        2 * 1000,
                        false);
                request.setMethod("POST");
                // Returns whatever send reports for the POST to the resolved URL.
                return request.send(5, urlFormat, 18, -1L);
            }
            return false;
        }
    }

}
