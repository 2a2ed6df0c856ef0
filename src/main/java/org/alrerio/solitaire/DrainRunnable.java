package org.alrerio.solitaire;

/** Runnable that drains the CardAnimator2's pending task queue. */
class DrainRunnable implements Runnable {
  final CardAnimator2 animator;

  DrainRunnable(CardAnimator2 animator) {
    this.animator = animator;
  }

  @Override
  public void run() {
    // Posted through view.post(), so queued tasks run on the UI thread.
    animator.drainPending();
  }
}
