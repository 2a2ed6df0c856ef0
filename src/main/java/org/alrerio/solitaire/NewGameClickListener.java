/*
 * Starts a new game when the dialog is confirmed: records statistics for the current game first,
 * then makes the chosen manager current and gives the view a new game it creates with a fresh
 * Random.
 */
package org.alrerio.solitaire;

import android.content.DialogInterface;

import java.util.Random;

class NewGameClickListener implements DialogInterface.OnClickListener {
  final SolitaireActivity activity;
  final CardGame.Manager manager;

  NewGameClickListener(SolitaireActivity activity, CardGame.Manager manager) {
    this.activity = activity;
    this.manager = manager;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.collectStatistics();
    activity.gameManager = manager;
    activity.solitaireView.setGame(manager.createGame(activity, new Random()));
  }
}
