/*
 * Shows the chosen entry's label as a list preference's summary, or clears it when the value
 * matches no entry; returning true lets the change be stored.
 */
package org.alrerio.solitaire;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListSummaryUpdater implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPref = (ListPreference) preference;
        String stringValue = newValue.toString();
        int index = listPref.findIndexOfValue(stringValue);
        preference.setSummary(index >= 0 ? listPref.getEntries()[index] : null);
        return true;
    }
}
