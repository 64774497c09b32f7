/*
 * Settings screen built from the headers in R.xml.pref_headers. It is forced to single-pane, has a
 * white background and has no home-as-up arrow. Each nested fragment loads its own preference XML
 * and turns on the options menu, so its home item can reopen SettingsActivity. Several fragments
 * bind summaries through the shared static summaryChangeListener. Fragments that implement
 * OnSharedPreferenceChangeListener register in onResume and unregister in onPause, so they react
 * only while in the foreground. isValidFragment whitelists the fragment classes that a header may
 * open.
 */
package com.branovex.playmaker.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.branovex.android.PlayerSDK;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Map;

public class SettingsActivity extends DelegatingPreferenceActivity {

    /**
     * One instance is shared by every bound preference in all fragments, so it must work from the
     * preference argument alone and keep no per-preference state.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new SummaryUpdater();

    /**
     * Attaches the shared change listener to the preference and runs it once
     * with the preference's stored value.
     */
    private static void bindSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);
        // Trigger the listener immediately with the preference's
        // current value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // Reading through getAll keeps the stored type (Boolean, String and so on), so one
        // listener can serve both switches and lists. A key that was never written gives null.
        Map<String, ?> values = prefs.getAll();
        Object value = values.get(preference.getKey());
        // Calling the listener directly bypasses the preference, so the returned boolean is
        // ignored and nothing is saved; this call only refreshes the display.
        summaryChangeListener.onPreferenceChange(preference, value);
    }

    private void disableHomeUp() {
        // The action bar comes from the delegate and is null when the theme provides none, hence
        // the check.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity instantiates only the fragments whose class names return true here. A
        // header naming any other class throws when it is opened, so every new preference fragment
        // must be added to this list.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || SubtitleStylesPreferenceFragment.class.getName().equals(fragmentName)
                || PlaybackPreferenceFragment.class.getName().equals(fragmentName)
                || PlaybackUIPreferenceFragment.class.getName().equals(fragmentName)
                || ClawsPreferenceFragment.class.getName().equals(fragmentName)
                || AdsImaPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Which fragment each entry opens is decided in the header XML, not in code.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableHomeUp();

        // Both the header list and the window are painted white, so no theme background shows
        // around or behind the list.
        getListView().setBackgroundResource(R.color.white);
        getWindow().setBackgroundDrawableResource(R.color.white);
    }

    @Override
    public boolean onIsMultiPane() {
        // Forcing one pane means the header list and each fragment take the whole screen in turn,
        // even on large displays.
        return false;
    }

    /**
     * Ads settings screen. While resumed, it ensures the ad tag list has a selection whenever the
     * IMA playback preference changes.
     */
    public static class AdsImaPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_ads_ima);
            // Without this, the fragment's onOptionsItemSelected would not receive the home item.
            setHasOptionsMenu(true);

        }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Home is handled by starting SettingsActivity with a plain intent rather than by
            // finishing; returning true stops further dispatch.
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPause() {
            // Unregistering here pairs with registering in onResume, so callbacks stop whenever
            // the fragment leaves the foreground.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only a change to the IMA playback key is handled. If the ad tag list then has no
            // stored value, index 0 is selected, and that selection is written to preferences.
            // That write fires this method again with the tag key, which does not match, so the
            // handler does not loop.
            if (key.equals(getString(R.string.prefs_playback_ima_key))) {
                ListPreference pref = (ListPreference) findPreference(getResources().getString(R.string.prefs_ads_ima_tag_key));
                if (pref.getValue() == null) {
                    pref.setValueIndex(0);
                }
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (view != null) {
                // Matches the white window and list background set by the activity.
                view.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Loads R.xml.prefs_claws and binds summaries for its remote and name keys. Unlike the ads and
     * playback fragments, it has no shared-preference listener.
     */
    public static class ClawsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_claws);
            setHasOptionsMenu(true);

            // Each key must exist in the loaded XML, because a null preference would fail inside
            // bindSummaryToValue.
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_claws_remote_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_claws_name_key)));

        }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * General settings: binds summaries for six preferences and handles clicks on the
     * clear-offline-keys entry itself.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_general);
            setHasOptionsMenu(true);

            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_general_analytics_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_general_view_type_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_general_offline_keys_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_general_background_playback_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_general_debug_overlay_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_general_use_service_key)));
            // Only this entry gets the click listener, so onPreferenceClick receives no other key
            // unless more entries are wired the same way.
            findPreference(getResources().getString(R.string.prefs_general_offline_keys_clear_key)).setOnPreferenceClickListener(this);

        }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // A click on any other preference returns false, which leaves the default click
            // handling in place.
            if (preference.getKey().equals(getString(R.string.prefs_general_offline_keys_clear_key))) {
                Log.d("Preferences", "Clear Key store");
                // The app-wide sdkStorage is cleared at once; there is no confirmation step.
                PlayMakerApp.sdkStorage.clear();
                // getView is null when the fragment has no view. In that case the Snackbar is
                // skipped, but the storage has already been cleared.
                if (getView() != null) {
                    Snackbar.make(getView(), "Key Store cleared", Snackbar.LENGTH_LONG).show();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Playback settings: binds summaries for eleven preferences. While resumed, it copies three
     * boolean switches into static PlayerSDK fields.
     */
    public static class PlaybackPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_playback);
            setHasOptionsMenu(true);

            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_loop_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_key_frame_workaround_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_merge_video_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_trick_mode_switch_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_drmtoday_mobile_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_drm_selection_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_video_quality_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_secure_surface_view_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_unsecured_decoder_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_drm_user_key)));
            bindSummaryToValue(findPreference(getResources().getString(R.string.prefs_playback_drm_sessionid_key)));
        }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each branch reads with a default of false, so a key that is removed turns its flag
            // off. This handler does not run at creation, so PlayerSDK keeps its earlier values
            // until a switch is changed while this fragment is resumed.
            if (key.equals(getString(R.string.prefs_playback_unsecured_decoder_key))) {
                PlayerSDK.unsecuredDecoderEnabled = sharedPreferences.getBoolean(key, false);
            } else if (key.equals(getString(R.string.prefs_playback_trick_mode_switch_key))) {
                PlayerSDK.trickModeSwitchEnabled = sharedPreferences.getBoolean(key, false);
            } else if (key.equals(getString(R.string.prefs_playback_secure_surface_view_key))) {
                // The secure surface view preference drives PlayerSDK.drmEnabled.
                PlayerSDK.drmEnabled = sharedPreferences.getBoolean(key, false);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (view != null) {
                view.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Loads R.xml.prefs_player_interface with no summary binding and no preference listener; it
     * handles only the home item and the white background.
     */
    public static class PlaybackUIPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_player_interface);
            setHasOptionsMenu(true);

        }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (view != null) {
                view.setBackgroundColor(Color.WHITE);
            }
        }
    }
}
