/*
 * Listens on the SDK's SharedPreferences and writes one debug line per changed key, decoded back
 * to its plain name.
 */
package app.pendinguploads;

import android.content.SharedPreferences;

/**
 * Logs each change of the SDK's preferences.
 */
class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final PreferenceStore store;

    PrefsChangeListener(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips null keys, and stores without a logger.
        if (store.logger != null && key != null) {
            store.logger.log('D', "Preference changed: %s", AppInfo.decode(key));
        }
    }
}
