package com.branovex.android.util;

import android.os.Bundle;

import com.branovex.utils.Logger;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversion never throws to the caller: an entry that cannot be stored is logged and left out.
 */
public class DataUtils {

    /**
     * A utility method which allow to recursively convert a {@link Bundle} instance to a {@link JSONObject} instance.
     * <p>
     * Supported types:
     * {@link Bundle} => {@link JSONObject}
     * {@link Collection} => {@link JSONArray}
     */
    public static JSONObject bundleToJson(final Bundle bundle) {
        final JSONObject json = new JSONObject();
        // A null or empty bundle yields an empty object, never null.
        if (bundle == null || bundle.isEmpty()) return json;
        for (final String key : bundle.keySet()) {
            final Object o = bundle.get(key);
            try {
                if (o instanceof Bundle) {
                    final JSONObject jsonObject = bundleToJson((Bundle) o);
                    json.put(key, jsonObject);
                } else if (o instanceof Collection) {
                    // Collection elements go to the JSONArray constructor as they are; they are
                    // not passed through bundleToJson.
                    final JSONArray jsonArray = new JSONArray((Collection) o);
                    json.put(key, jsonArray);
                } else {
                    // With org.json, a null value removes the key instead of storing it, so null
                    // entries are absent from the result.
                    json.put(key.toString(), o);
                }

            } catch (JSONException e) {
                // Rejected entries, such as non-finite numbers, are skipped and the loop goes on
                // with the next key.
                Logger.warn("DataUtils", "Couldn't add entry to JSON: " + key + " : " + o);
            }
        }

        return json;
    }
}
