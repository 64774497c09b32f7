/*
 * Synchronized string map shared by config, processors and ping building. The copy constructor and
 * replaceWith lock the source while reading it, and resolve fills a whole template under this
 * dictionary's lock, so a concurrent put cannot change a value halfway through a URL.
 */
package app.pendinguploads;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Key/value map of the config, and URL templates built from it. A template names a value as
 * {key}; resolve puts in the URL-encoded value, or nothing when the key has none.
 */
class Dictionary {
    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * May be null; resolve only logs missing keys when it is set.
     */
    final SdkCore logger;

    Dictionary(SdkCore logger) {
        this.logger = logger;
    }

    /**
     * A copy of source, changed independently of it.
     */
    Dictionary(Dictionary source, SdkCore logger) {
        this.logger = logger;
        if (source != null) {
            synchronized (source) {
                values.putAll(source.values);
            }
        }
    }

    synchronized String get(String key) {
        return values.get(key);
    }

    /**
     * A null value removes the key.
     */
    synchronized void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Makes this dictionary hold exactly the values of source.
     */
    synchronized void replaceWith(Dictionary source) {
        values.clear();
        // Holds this dictionary's lock and then source's; clearing first means keys absent from
        // source do not survive.
        synchronized (source) {
            values.putAll(source.values);
        }
    }

    /**
     * Returns the template with every {key} replaced; a null template gives "".
     */
    synchronized String resolve(String template) {
        if (template == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(template.length() + 64);
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('{', pos);
            int close = (open >= 0) ? template.indexOf('}', open + 1) : -1;
            // A '{' with no later '}' ends the scan, and the rest, brace included, is copied as
            // plain text.
            if (open < 0 || close < 0) {
                out.append(template, pos, template.length());
                break;
            }
            out.append(template, pos, open);
            // The key is everything between the pair, so "{a{b}" looks up "a{b". Example:
            // "u?a={a}&b={b}" with a = "1 2" and no b gives "u?a=1+2&b=" plus one 'D' log line.
            String key = template.substring(open + 1, close);
            String value = values.get(key);
            if (value == null) {
                if (logger != null) {
                    logger.log('D', "No value for {%s} in URL template", key);
                }
            } else {
                out.append(urlEncode(value));
            }
            pos = close + 1;
        }
        return out.toString();
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
