/*
 * Each load resets the set to the base copy and layers one ping's JSON values on top; build then
 * resolves the processor's endpoint against the result, so a load must come before each ping's
 * build.
 */
package app.pendinguploads;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters a processor builds its pings from: the config dictionary, and on top of it the
 * values of the ping being built.
 */
class ParamSet extends Dictionary {
    private final Dictionary base;

    ParamSet(Dictionary base, SdkCore logger) {
        super(base, logger);
        // The base is copied again, so puts made by load never reach it or the caller's
        // dictionary.
        this.base = new Dictionary(base, logger);
    }

    /**
     * Replaces the previous ping's values with those of values.
     */
    synchronized void load(JSONObject values) throws JSONException {
        replaceWith(base);
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, String.valueOf(values.get(key)));
        }
    }

    /**
     * The ping URL for the endpoint template.
     */
    String build(String endpoint) {
        return resolve(endpoint);
    }
}
