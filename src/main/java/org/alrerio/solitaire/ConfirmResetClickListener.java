/*
 * Confirms a statistics reset: on click it clears the chosen manager's statistics, using the
 * activity held by the parent listener as context.
 */
package org.alrerio.solitaire;

import android.content.DialogInterface;

class ConfirmResetClickListener implements DialogInterface.OnClickListener {
  final ResetStatisticsClickListener parent;
  final CardGame.Manager manager;

  ConfirmResetClickListener(
      ResetStatisticsClickListener parent,
      CardGame.Manager manager) {
    this.parent = parent;
    this.manager = manager;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    manager.resetStatistics(parent.activity);
  }
}
