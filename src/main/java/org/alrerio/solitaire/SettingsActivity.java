/*
 * Shows the app settings as one fragment filling the screen, with no header list and a single
 * pane. The home button closes the screen. bindPreference attaches a shared change listener to
 * list and multi-select preferences, then calls it once with the value already stored, so the
 * listener sees the starting value and not only later edits.
 */
package org.alrerio.solitaire;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity {
    /**
     * isValidFragment accepts only fragment class names in this set, which holds just
     * SettingsFragment.
     */
    private static final Set validFragments = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SettingsFragment.class.getName())));

    /**
     * One listener instance of each kind is shared by every preference bound through
     * bindPreference.
     */
    private static Preference.OnPreferenceChangeListener listPreferenceListener = new ListSummaryUpdater();
    private static Preference.OnPreferenceChangeListener multiSelectListener = new MultiSummaryUpdater();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onIsHidingHeaders() {
        return true;
    }

    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return validFragments.contains(fragmentName);
    }

    /**
     * Preferences that are neither ListPreference nor MultiSelectListPreference are left without a
     * listener.
     */
    static void bindPreference(Preference pref) {
        if (pref instanceof ListPreference) {
            pref.setOnPreferenceChangeListener(listPreferenceListener);

            // An unset list preference is passed the empty string, and an unset multi-select one
            // is passed an empty set.
            listPreferenceListener.onPreferenceChange(pref, PreferenceManager
                    .getDefaultSharedPreferences(pref.getContext())
                    .getString(pref.getKey(), ""));
        } else if (pref instanceof MultiSelectListPreference) {
            pref.setOnPreferenceChangeListener(multiSelectListener);

            multiSelectListener.onPreferenceChange(pref, PreferenceManager
                    .getDefaultSharedPreferences(pref.getContext())
                    .getStringSet(pref.getKey(), Collections.emptySet()));
        }
    }
}
