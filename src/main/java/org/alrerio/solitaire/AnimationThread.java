package org.alrerio.solitaire;

class AnimationThread extends Thread {
  final CardAnimator2 animator;

  AnimationThread(CardAnimator2 animator) {
    this.animator = animator;
  }

  @Override
  public void run() {
    // Whether the thread was interrupted before all cards reached their
    // destination.
    boolean interrupted = false;
    for (boolean done = false; !done; ) {
      animator.lock.lock();
      try {
        // Store predicate keeping us from holding the lock while we are
        // putting the thread to sleep.
        done = animator.inFlight.isEmpty();
        // done is read before advance(), so after the last card lands one more pass runs on an
        // empty map and posts the drain task.
        animator.advance(System.nanoTime());
      } finally {
        animator.lock.unlock();
      }

      try {
        // Wait 1 frame, approximately.
        sleep(16L);
      } catch (InterruptedException e) {
        // Stop animating; remaining flights are completed by finish().
        interrupted = true;
        break;
      }
    }
    if (interrupted) {
      animator.finish();
    }
  }
}
