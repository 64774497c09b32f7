/*
 * Builds at most one processor, the measurement one, from the config at construction; the map does
 * not change afterwards, and findProcessor is how SdkCore and cached pings reach it.
 */
package app.pendinguploads;

import java.util.HashMap;
import java.util.Map;

/**
 * The processors of this SDK instance, by id. Cached pings name the processor that builds them.
 */
class ProcessorManager {
    /** Id and code of the processor of the measurement pings (viewing of content and ads). */
    static final int MEASUREMENT = 1;

    private final Map<Integer, Processor> processors = new HashMap<Integer, Processor>();

    /**
     * The measurement processor exists when the config names a collection URL (nol_pingURL).
     */
    ProcessorManager(Config config, SdkCore logger) {
        Dictionary dictionary = config.getDictionary();
        String endpoint = dictionary.get("nol_pingURL");
        if (endpoint != null && !endpoint.isEmpty()) {
            // A copy, so the send-time placeholder goes into the processor's parameters and not
            // into the shared config.
            Dictionary base = new Dictionary(dictionary, logger);
            // The send time is filled in when the ping leaves, see PendingUploadTask.
            base.put("nol_sendTime", "DEFAULTSENDTIME");
            processors.put(MEASUREMENT, new Processor(MEASUREMENT, endpoint, new ParamSet(base, logger)));
        } else {
            // logger is used here without a null check, so it must be non-null.
            logger.log('W', "No collection URL (nol_pingURL) in the config; measurement pings are off");
        }
    }

    /**
     * Returns null for an unknown id.
     */
    synchronized Processor findProcessor(int id) {
        return processors.get(id);
    }
}
