/*
 * Opens a confirmation dialog for resetting the statistics of the game selected in the spinner;
 * only its positive button acts, through a ConfirmResetClickListener carrying the looked-up
 * manager.
 */
package org.alrerio.solitaire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import java.util.TreeMap;

class ResetStatisticsClickListener implements DialogInterface.OnClickListener {
  final SolitaireActivity activity;
  final Spinner chooser;
  /**
   * Game display names to their CardGame.Manager, keyed by the spinner's item strings.
   */
  final TreeMap managers;

  ResetStatisticsClickListener(
      SolitaireActivity activity,
      Spinner chooser,
      TreeMap managers) {
    this.activity = activity;
    this.chooser = chooser;
    this.managers = managers;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String gameName = (String) chooser.getSelectedItem();
    // Looked up now, at click time, so the dialog resets whichever game the spinner showed when
    // this button was pressed, not any later choice.
    CardGame.Manager manager = (CardGame.Manager) managers.get(gameName);
    AlertDialog d =
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.dialog_title_reset_statistics))
            .setMessage(activity.getString(R.string.dialog_message_reset_statistics, gameName))
            .setPositiveButton(
                activity.getString(R.string.dialog_positive_reset_statistics),
                new ConfirmResetClickListener(this, manager))
            .setNegativeButton(
                activity.getString(R.string.dialog_negative_reset_statistics),
                null /* listener */).create();
    d.show();
  }
}
