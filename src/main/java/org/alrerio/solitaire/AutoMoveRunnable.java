/*
 * Applies the game's hinted move while the view is enabled, one move per animation cycle, until
 * getHint returns null.
 */
package org.alrerio.solitaire;

import android.util.Log;

class AutoMoveRunnable implements Runnable {

  final SolitaireView view;

  AutoMoveRunnable(SolitaireView view) {
    this.view = view;
  }

  @Override
  public void run() {
    if (view.isEnabled()) {
      CardGame.ActionRecord.Action action = view.game.getHint();
      if (action != null) {
        Log.d("o.i.solitaire", "auto-move");
        view.game.performAction(action);
        view.layoutCards();
        // Re-queued behind the animations that layoutCards() just started.
        view.cardAnimator.enqueue(this);
      }
    }
  }
}
