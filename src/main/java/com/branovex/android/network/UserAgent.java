/*
 * Builds a user-agent string from fixed SDK and player library versions, the device model, the API
 * level and the Android ID, plus key/value pairs registered process-wide through register. Each
 * part is written as key/value with spaces turned into underscores, and the parts are wrapped in
 * parentheses after the SDK part. While sanitizeOutput is true, characters outside printable ASCII
 * are removed.
 */
package com.branovex.android.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.branovex.android.PlayerSDK;

import java.util.HashMap;
import java.util.Map;

public class UserAgent {
    /**
     * Whenever this is set to true, the UserAgent .toString() method will only return ASCII characters
     */
    public static boolean sanitizeOutput = true;

    /**
     * Shared by every UserAgent; with HashMap ordering, custom parts appear in no fixed order.
     */
    private static final Map<String, String> customEntries = new HashMap<>();

    private String apiVersionComponent() {
        return formatComponent("Api", Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Registering a key again replaces its value, so each key appears at most once.
     */
    public static void register(String key, String value) {
        if (key == null) throw new NullPointerException("NULL key can not be registered");
        if (value != null) {
            customEntries.put(key, value);
        } else {
            // A null value unregisters the key
            customEntries.remove(key);
        }
    }

    private String deviceComponent() {
        // Any Throwable while reading the context or the ID yields Device/UNAVAILABLE instead of
        // propagating.
        try {
            Context context = PlayerSDK.getContext();
            return formatComponent("Device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Throwable t) {
            return formatComponent("Device", "UNAVAILABLE");
        }
    }

    /**
     * Each part ends with a space, and toString trims only the last one. Example:
     * formatComponent("Model", "A B") gives "Model/A_B ".
     */
    private String formatComponent(String key, String value) {
        return key.replaceAll(" ", "_") + "/" + value.replaceAll(" ", "_") + " ";
    }

    private String exoPlayerVersionComponent() {
        return formatComponent("ExoPlayerLib", "2.11.7");
    }

    private String modelComponent() {
        return formatComponent("Model", Build.MODEL);
    }

    private String sdkVersionComponent() {
        return formatComponent("branoVexAndroidSDK", "4.2.35-SNAPSHOT");
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(modelComponent());
        result.append(apiVersionComponent());
        result.append(exoPlayerVersionComponent());
        result.append(deviceComponent());


        for (Map.Entry<String, String> engry :
                customEntries.entrySet()) {
            result.append(formatComponent(engry.getKey(), engry.getValue()));
        }
        // For example: "branoVexAndroidSDK/4.2.35-SNAPSHOT (Model/A_B Api/30 ExoPlayerLib/2.11.7
        // Device/UNAVAILABLE)".
        String res = sdkVersionComponent() + "(" + result.toString().trim() + ")";
        // Keeps only characters 0x20 through 0x7E, so accented letters in a model name are dropped
        // rather than escaped.
        if (sanitizeOutput) res = res.replaceAll("[^\\x20-\\x7E]", "");
        return res;
    }
}
