/*
 * Reapplies the presenter's preferences to its view whenever a shared preference changes.
 */
package com.branovex.playmaker.app;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final MainPresenter presenter;

    PreferenceChangeListener(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignores which key changed and reapplies all five values.
        presenter.applyPreferences();
    }

}
