package org.alrerio.solitaire;

class ScheduledRedrawRunnable implements Runnable {
  final SolitaireView view;

  ScheduledRedrawRunnable(SolitaireView view) {
    this.view = view;
  }

  @Override
  public void run() {
    // Clear potential pending tasks.
    view.cardAnimator.clearQueue();
    if (view.game.getHistory().undoAll()) {
      view.layoutCards();
    }
    // Queued last, so the replay waits for any animations started by layoutCards().
    view.cardAnimator.enqueue(view.replayRunnable);
  }
}
