/*
 * Loads the settings screen from its XML resource, passes six preferences to
 * SettingsActivity.bindPreference, guards the display-orientation multi-select against empty
 * selections, and installs a triple-tap debug-log trigger on the about entry.
 */
package org.alrerio.solitaire;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fetched up front; the debug listener uses it for toasts, dialogs and strings.
    Activity activity = getActivity();
    addPreferencesFromResource(R.xml.pref_settings);
    SettingsActivity.bindPreference(
        findPreference(getString(R.string.pref_key_auto_move)));
    SettingsActivity.bindPreference(
        findPreference(getString(R.string.pref_key_klondike_cards_per_deal)));
    SettingsActivity.bindPreference(
        findPreference(getString(R.string.pref_key_spider_number_of_suits)));
    SettingsActivity.bindPreference(
        findPreference(getString(R.string.pref_key_card_style)));
    SettingsActivity.bindPreference(
        findPreference(getString(R.string.pref_key_color_scheme)));

    SettingsActivity.bindPreference(findPreference(
        getString(R.string.pref_key_display_orientation)));
    // Prevent empty orientation sets from being set using the multi-select
    // preference.
    Preference orientationPreference = findPreference(
        getString(R.string.pref_key_display_orientation));
    // Must follow bindPreference: the guard captures whatever listener the preference has at
    // construction and delegates every non-empty change to it.
    orientationPreference.setOnPreferenceChangeListener(
      new EmptySetGuardListener(this, orientationPreference));

    findPreference(getString(R.string.pref_key_about))
        .setOnPreferenceClickListener(new DebugLogClickListener(this, activity));
  }

}
