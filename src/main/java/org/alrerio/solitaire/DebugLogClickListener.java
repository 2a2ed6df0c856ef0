/*
 * Counts taps on a preference and, when three land within 500 ms, shows a toast and opens a share
 * intent for the debug log, falling back to an alert dialog if no app can handle it.
 */
package org.alrerio.solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.preference.Preference;
import android.widget.Toast;

import java.util.ArrayDeque;

/**
 * Dump debug log on triple click.
 */
class DebugLogClickListener implements Preference.OnPreferenceClickListener {
  final SettingsFragment fragment;
  final Activity activity;
  /**
   * Tap times in ms, oldest first; after each tap at most two remain.
   */
  private final ArrayDeque recentTapTimes;

  DebugLogClickListener(SettingsFragment fragment, Activity activity) {
    this.fragment = fragment;
    this.activity = activity;
    this.recentTapTimes = new ArrayDeque(3);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    long now = System.currentTimeMillis();
    recentTapTimes.addLast(now);
    if (recentTapTimes.size() == 3) {
      long first = (Long) recentTapTimes.removeFirst();
      // Taps at 0, 200 and 450 ms give 450 < 500, so the dump runs; taps at 0, 300 and 600 give
      // 600, so only the oldest is dropped.
      if (now - first < 500) {
        recentTapTimes.clear();
        Toast.makeText(
            activity,
            activity.getString(R.string.debug_log_dumping_toast),
            Toast.LENGTH_SHORT).show();
        try {
          fragment.startActivity(org.alrerio.solitaire.debug.LogShareIntents
              .createShareIntent(activity, "debug-logs@mail.example"));
        } catch (ActivityNotFoundException e) {
          AlertDialog dialog =
              new AlertDialog.Builder(activity)
                  .setMessage(
                      activity.getString(R.string.debug_log_cannot_send_text))
                  .setPositiveButton(
                      activity.getString(R.string.debug_log_cannot_send_positive),
                      null)
                  .create();
          dialog.show();
        }
      }
    }
    return true;
  }
}
