/*
 * Opens SettingsActivity on its header list and checks that there are six headers, the first
 * titled with the general header string. Each preference page is then opened as its own activity,
 * using the standard PreferenceActivity extras that show one fragment without headers, and a known
 * preference key is looked up on each page. The general page, opened first, is kept so that its
 * clear-key-store preference can be pressed after a key has been stored in the app's SDK storage.
 */
package com.branovex.playmaker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;

import com.branovex.android.player.DrmKeyStorage;
import com.branovex.testing.Looping;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen lists its six pages, each page opens with its preferences, and "Clear key
 * store" empties the app's offline licence store.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void pagesOpenAndClearKeyStoreEmptiesTheStore() throws Exception {
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter list = headers.getListView().getAdapter();
        assertEquals(6, list.getCount());
        assertEquals(headers.getString(R.string.pref_header_general),
                ((PreferenceActivity.Header) list.getItem(0)).getTitle(headers.getResources()).toString());

        // LinkedHashMap keeps insertion order, so the general page opens first and is the one
        // general captures.
        Map<Class<?>, Integer> pages = new LinkedHashMap<>();
        pages.put(SettingsActivity.GeneralPreferenceFragment.class, R.string.prefs_general_offline_keys_clear_key);
        pages.put(SubtitleStylesPreferenceFragment.class, R.string.prefs_subtitle_font_key);
        pages.put(SettingsActivity.PlaybackPreferenceFragment.class, R.string.prefs_playback_drm_selection_key);
        pages.put(SettingsActivity.PlaybackUIPreferenceFragment.class, R.string.prefs_ui_auto_hide_key);
        pages.put(SettingsActivity.ClawsPreferenceFragment.class, R.string.prefs_claws_name_key);
        pages.put(SettingsActivity.AdsImaPreferenceFragment.class, R.string.prefs_ads_ima_tag_key);
        PreferenceFragment general = null;
        for (Map.Entry<Class<?>, Integer> page : pages.entrySet()) {
            PreferenceFragment fragment = openPage(page.getKey());
            // The fragment's class name is the failure message, which tells which page lacks its
            // key.
            assertNotNull(page.getKey().getSimpleName(), fragment.findPreference(fragment.getString(page.getValue())));
            if (general == null) {
                general = fragment;
            }
        }

        // One key is stored first; without it, the empty check after the click would pass however
        // the preference behaved.
        PlayMakerApp.sdkStorage.storeKey("offline-1", new DrmKeyStorage(new byte[]{1, 2, 3}));
        Preference clear = general.findPreference(general.getString(R.string.prefs_general_offline_keys_clear_key));
        // The listener is called directly instead of through a click; true means it handled the
        // click.
        assertTrue(clear.getOnPreferenceClickListener().onPreferenceClick(clear));
        assertTrue(PlayMakerApp.sdkStorage.getAllKeys().isEmpty());
    }

    private static PreferenceFragment openPage(Class<?> fragmentClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Looping.idle();
        // With headers left out, the requested page is the only fragment, hence index 0.
        return (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
    }
}
