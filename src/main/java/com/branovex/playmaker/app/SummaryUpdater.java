/*
 * Keeps a preference's summary text in step with its newly chosen value. It returns true on every
 * path, so every change is accepted.
 */
package com.branovex.playmaker.app;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

final class SummaryUpdater implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference,
                                      Object newValue) {

        // A null value is accepted and leaves the summary untouched.
        if (newValue == null) {
            return true;
        }

        String stringValue = newValue.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference lp = (ListPreference) preference;
            // A value missing from the list's values clears the summary. A found entry has each %
            // doubled, because ListPreference treats its summary as a format string.
            int index = lp.findIndexOfValue(stringValue);
            if (index >= 0) {
                stringValue = lp.getEntries()[index].toString();
                stringValue = stringValue.replaceAll("%", "%%");
            } else {
                stringValue = null;
            }
        } else if (preference instanceof SwitchPreference) {
            // switches keep their summary
            return true;
        }
        // Preferences other than lists and switches show the raw toString of the new value.
        preference.setSummary(stringValue);
        return true;
    }
}
