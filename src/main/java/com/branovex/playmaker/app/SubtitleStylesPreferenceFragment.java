/*
 * Subtitle style settings with a live preview. onCreate loads the style preferences and links each
 * of five lists to a preference that is disabled while the list holds its default value. It also
 * fills EditTextPreference summaries from stored text and registers a shared-preference listener
 * that stays until onDestroy. onCreateView inflates a custom layout holding a SubtitlesPreviewView
 * and draws it from the current preferences.
 */
package com.branovex.playmaker.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.android.subtitles.SubtitlesPreviewView;

import java.util.Map;

public class SubtitleStylesPreferenceFragment extends PreferenceFragment {
    /**
     * Kept in a field so the instance registered in onCreate is the same one unregistered in
     * onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SubtitleStylesListener(this);

    /**
     * Resolves both resource ids to preferences. The watched key must name a ListPreference, or
     * the cast throws.
     */
    private void bindSubtitleOption(int keyId, String defaultValue, int dependentKeyId) {
        final String key = getResources().getString(keyId);
        final ListPreference pref = (ListPreference) findPreference(key);
        Preference dependentPref = findPreference(getResources().getString(dependentKeyId));
        bindDependentPreference(pref, defaultValue, dependentPref);
    }

    private SubtitlesPreviewView previewView;

    void updatePreview(SharedPreferences prefs) {
        // Calls made before onCreateView has found the preview view do nothing.
        if (previewView == null) {
            return;
        }
        AppPreferences appPrefs = new AppPreferences(getActivity(), prefs);
        // A new AppPreferences is built from the preferences passed in on each call, so the
        // preview shows exactly those values.
        previewView.setSubtitlesStyle(appPrefs.getSubtitleStyle(getActivity()));
    }

    private void bindDependentPreference(ListPreference pref, String defaultValue, Preference dependentPreference) {
        DependentPreferenceListener listener = new DependentPreferenceListener(defaultValue, dependentPreference);
        // This replaces any change listener already set on the list preference.
        pref.setOnPreferenceChangeListener(listener);
        // Running the listener once with the stored value sets the dependent preference's starting
        // enabled state before any user change.
        listener.onPreferenceChange(pref, pref.getValue());
    }

    void updateSummary(String key) {
        Preference pref = findPreference(key);
        // Only EditTextPreference summaries are set. A key not shown on this screen gives null,
        // which fails the instanceof check and is skipped.
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_subtitle_style);
        setHasOptionsMenu(true);


        // Example: while the foreground color list holds "Default", the text opacity preference is
        // disabled, and picking any other color enables it. The other four lists treat "0" as
        // their default.
        bindSubtitleOption(R.string.prefs_subtitle_foreground_color_key, "Default", R.string.prefs_subtitle_text_opacity_key);
        bindSubtitleOption(R.string.prefs_subtitle_edge_type_key, "0", R.string.prefs_subtitle_edge_color_key);
        bindSubtitleOption(R.string.prefs_subtitle_background_color_key, "0", R.string.prefs_subtitle_background_opacity_key);
        bindSubtitleOption(R.string.prefs_subtitle_window_color_key, "0", R.string.prefs_subtitle_window_opacity_key);
        bindSubtitleOption(R.string.prefs_subtitle_region_color_key, "0", R.string.prefs_subtitle_region_opacity_key);

        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        final Map<String, ?> all = prefs.getAll();
        // Walks every stored key, including keys that belong to other screens; updateSummary
        // ignores any key it cannot find here.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            updateSummary(entry.getKey());
        }
        // Registered here and removed in onDestroy, so the listener stays active across pause and
        // resume.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A custom layout for a PreferenceFragment must still contain a ListView with id
        // android.R.id.list; this one must also have a view with id preview.
        final View view = inflater.inflate(R.layout.preference_subtitles, container, false);
        previewView = view.findViewById(R.id.preview);
        // Draws the preview from the current values straight away, so it is correct before any
        // change is made.
        updatePreview(getPreferenceManager().getSharedPreferences());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Same home handling as the settings fragments: a plain intent to SettingsActivity,
        // consumed by returning true.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Disables the dependent preference while the watched value equals the given default.
    class DependentPreferenceListener implements Preference.OnPreferenceChangeListener {

        /**
         * Watched-list value at which the dependent preference is turned off.
         */
        private final String defaultValue;
        private final Preference dependentPreference;

        DependentPreferenceListener(String defaultValue, Preference dependentPreference) {
            this.defaultValue = defaultValue;
            this.dependentPreference = dependentPreference;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Compared as text through toString, so a match needs the exact string. The boolean is
            // true when the value is the default, hence the negation on the next line.
            final boolean enabled = value.toString().equals(defaultValue);
            dependentPreference.setEnabled(!enabled);
            // Returning true lets the preference store the new value.
            return true;
        }
    }
}
