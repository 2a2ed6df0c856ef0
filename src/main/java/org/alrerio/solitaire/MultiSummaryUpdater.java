/*
 * Sets a multi-select list preference's summary to the labels of the selected values, joined by
 * commas in the set's iteration order. Values with no matching entry are skipped, and an empty
 * selection gives an empty summary. Returning true accepts the change.
 */
package org.alrerio.solitaire;

import android.preference.MultiSelectListPreference;
import android.preference.Preference;

import java.util.Set;

final class MultiSummaryUpdater implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MultiSelectListPreference listPref = (MultiSelectListPreference) preference;
        Set<String> values = (Set<String>) newValue;
        StringBuilder summary = new StringBuilder();
        for (String value : values) {
            int index = listPref.findIndexOfValue(value);
            if (index >= 0) {
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(listPref.getEntries()[index]);
            }
        }
        preference.setSummary(summary.toString());
        return true;
    }
}
