/*
 * Thin wrapper over PreferenceStore that writes string settings through an editor and reads them
 * with a default.
 */
package app.pendinguploads;

/**
 * The SDK's persistent settings, kept in the PreferenceStore.
 */
class SettingsStore {
    private final PreferenceStore prefs;

    SettingsStore(PreferenceStore prefs) {
        this.prefs = prefs;
    }

    void setValue(String key, String value) {
        // If getEditor().putString() yields null, the value is silently not written.
        PreferenceStore.PrefsEditor editor = prefs.getEditor().putString(key, value);
        if (editor != null) {
            editor.apply();
        }
    }

    String getValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * True once an app id has been stored, which the SDK does at initialization.
     */
    boolean isConfigured() {
        // The "" default makes a missing key and an empty stored id both read as not configured.
        return !getValue("appid", "").isEmpty();
    }
}
