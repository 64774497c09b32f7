/*
 * Forwards each change in the observed SharedPreferences to the subtitle styles fragment. The
 * fragment first refreshes the changed key's summary, then redraws its preview from the whole
 * store.
 */
package com.branovex.playmaker.app;

import android.content.SharedPreferences;

class SubtitleStylesListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final SubtitleStylesPreferenceFragment fragment;

    SubtitleStylesListener(SubtitleStylesPreferenceFragment subtitleStylesPreferenceFragment) {
        this.fragment = subtitleStylesPreferenceFragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        fragment.updateSummary(key);
        fragment.updatePreview(sharedPreferences);
    }
}
