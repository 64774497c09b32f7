package app.pendinguploads;

import android.content.Context;
import android.content.SharedPreferences;

/**
class - PreferenceStore holds methods to work with Shared Preferences
 */

class PreferenceStore {
    private String prefsName = "";
    private SharedPreferences prefs = null;
    SdkCore logger = null;

    /**
     * Constructor for the class
     * @param context The required context for initializing the shared preferences instance
     * @param lg Handle to the logger instance
     */
    public PreferenceStore(Context context, SdkCore lg) {
        logger = lg;
        // With a null context, prefs stays null. getString then falls into its catch and returns
        // the default, while getEditor throws from the PrefsEditor constructor.
        if (context != null) {
            // The file name is this class's package name, so every PreferenceStore instance reads
            // and writes the same preferences file.
            prefsName = getClass().getPackage().getName();
            prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            registerListener(prefsListener);
        }
    }

    /**
     * Getter to access a preference editor instance
     * @return The cached preference editor, created on first use
     */
    public PrefsEditor getEditor() {
        // One editor is shared by all callers, so puts from different places pile up until someone
        // calls apply.
        if (editorCache == null) {
            editorCache = new PrefsEditor();
        }
        return editorCache;
    }

    /**
     * Getter to access a string value from the shared preference
     * @param key The key identifying the string value
     * @param defaultValue Value to be returned if the key has not been set or has been reset
     * @return The associated string if a valid value is set. Default value, otherwise
     */
    public String getString(String key, String defaultValue) {
        String retValue = defaultValue;
        try {
            if (key != null && !key.isEmpty()) {
                // Keys are stored encoded, so lookups must encode the same way
                // PrefsEditor.putString does.
                key = AppInfo.encode(key);
                if (key != null) {
                    String oValue = prefs.getString(key, null);
                    // A stored empty string counts as unset and yields defaultValue.
                    if (oValue != null && !oValue.isEmpty()) {
                        retValue = AppInfo.decode(oValue);
                    }
                }
            }
        } catch (Exception e) {
            logger.logException(e, 'E', "NielsenAPPSDK", "Could not get boolean value from preferences object");
        }
        return retValue;
    }

    public void reset(String key) {
        throw null;
    }

    /**
     * Method to register a OnSharedPreferenceChangeListener
     * @param listener The listener to be registered to the shared preferences
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Method to unregister a OnSharedPreferenceChangeListener
     * @param listener The listener to be unregistered from the shared preferences
     */
    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public class PrefsEditor {
        private SharedPreferences.Editor editor = null;

        public PrefsEditor() {
            editor = prefs.edit();
        }

        public PrefsEditor putString(String key, String value) {
            PrefsEditor pe = null;
            // Returns null instead of this when the key is empty or either encode returns null, so
            // a chained call on the result must check for null first.
            if (key != null && !key.isEmpty()) {
                key = AppInfo.encode(key);
                value = AppInfo.encode(value);
                if (key != null && value != null) {
                    editor.putString(key, value);
                    return this;
                }
            }
            return pe;
        }


        public void apply() {
            editor.apply();
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener(this);

    private PrefsEditor editorCache = null;
}
