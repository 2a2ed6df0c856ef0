/*
 * Wraps a multi-select preference's existing change listener, rejecting any change to an empty set
 * and forwarding every other change to it.
 */
package org.alrerio.solitaire;

import android.preference.Preference;

import java.util.Set;

/**
 * Helper class to guard against overriding a multi-select preference to an
 * empty set.
 */
class EmptySetGuardListener implements Preference.OnPreferenceChangeListener {
  final SettingsFragment settingsFragment;
  final Preference preference;
  final Preference.OnPreferenceChangeListener delegate;

  EmptySetGuardListener(SettingsFragment settingsFragment,
                        Preference orientationPreference) {
    this.settingsFragment = settingsFragment;
    preference = orientationPreference;
    // Captures the listener present at construction, so this guard must be built before it is
    // installed in that listener's place.
    delegate = preference.getOnPreferenceChangeListener();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object value) {
    if (((Set) value).isEmpty()) {
      return false;
    } else {
      return delegate.onPreferenceChange(preference, value);
    }
  }
}
