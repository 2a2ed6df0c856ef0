package org.alrerio.solitaire;

class AnimationTickRunnable implements Runnable {
  final SolitaireView view;

  AnimationTickRunnable(SolitaireView view) {
    this.view = view;
  }

  @Override
  public void run() {
    // Re-queued while redo() returns true, so each step waits for the previous step's animations.
    if (view.game.getHistory().redo()) {
      view.layoutCards();
      view.cardAnimator.enqueue(this);
    }
  }
}
