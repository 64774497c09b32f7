/*
 * Copies the top-level init JSON entries into a Dictionary that logs through SdkCore; processors
 * and URL templates later read from it.
 */
package app.pendinguploads;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The SDK's config: every entry of the init JSON, as strings, in one dictionary. It names the app
 * (appid, appname, sfcode) and the URL templates of the pings (nol_pingURL, nol_catURL,
 * nol_emmURL_app, nol_errorURL) with their settings.
 */
class Config {
    private final Dictionary dictionary;

    Config(JSONObject init, SdkCore logger) {
        dictionary = new Dictionary(logger);
        Iterator<String> keys = init.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = init.opt(key);
            // Keys holding JSON null are left out, so get returns null for them; numbers and
            // nested objects are kept as their string form, for example 5 becomes "5".
            if (value != null && value != JSONObject.NULL) {
                dictionary.put(key, String.valueOf(value));
            }
        }
    }

    Dictionary getDictionary() {
        return dictionary;
    }
}
