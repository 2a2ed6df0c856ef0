package org.alrerio.solitaire;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** Class for managing multiple concurrent card flights. */
public class CardAnimator2 implements CardAnimator {
  private final SolitaireView view;
  /**
   * Guards inFlight and pending, which are shared with AnimationThread running advance() off the
   * UI thread. Reentrant, so queued tasks may call back into this class.
   */
  final ReentrantLock lock = new ReentrantLock();
  /** Mapping of in-flight cards to their flight properties. */
  final IdentityHashMap inFlight;
  final float speed;
  private final ArrayList pending;
  private final Runnable drainTask = new DrainRunnable(this);

  public CardAnimator2(SolitaireView view, float speed) {
    this.view = view;
    this.inFlight = new IdentityHashMap();
    this.pending = new ArrayList();
    this.speed = speed;
  }

  // If a card is already in-flight to a different position than the passed
  // in one, this moves the card to the latest destination.
  @Override
  public void moveCard(Card card, PointF to) {
    lock.lock();
    try {
      // The thread exits once inFlight is empty, so a new one is started only then.
      if (inFlight.isEmpty()) {
        new AnimationThread(this).start();
      }
      // Replaces any earlier flight of the same card, and the new flight starts from the card's
      // current position.
      inFlight.put(card, new CardFlight(this, card, to));
      card.setAnimating(true);
      view.requestRedraw();
    } finally {
      lock.unlock();
    }
  }

  final void drainPending() {
    lock.lock();
    try {
      // Stops as soon as a task starts an animation, and the remaining tasks wait until it
      // finishes.
      while (!pending.isEmpty() && inFlight.isEmpty()) {
        Runnable r = (Runnable) pending.remove(0);
        r.run();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Run code in the UI thread after currently pending animations have
   * completed. If there are no pending animations, code is executed
   * asynchronously post the UI thread, with best-effort ordering.
   */
  @Override
  public void enqueue(Runnable r) {
    lock.lock();
    try {
      pending.add(r);
      if (inFlight.isEmpty()) {
        // Force pending tasks to drain. "Best-effort," since something else
        // may add an animation before the drain task gets a chance to run.
        view.post(drainTask);
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void clearQueue() {
    lock.lock();
    try {
      pending.clear();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void finish() {
    lock.lock();
    try {
      // Snaps every card to its target and drops queued tasks without running them.
      for (Iterator i = inFlight.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        Card card = (Card) entry.getKey();
        CardFlight flight = (CardFlight) entry.getValue();
        card.setPosition(flight.target);
        card.setAnimating(false);
      }
      inFlight.clear();
      pending.clear();
      view.requestRedraw();
    } finally {
      lock.unlock();
    }
  }

  public void acquireLock() {
    // Does not stack holds, so two calls still need only one releaseLock.
    if (!lock.isHeldByCurrentThread()) {
      lock.lock();
    }
  }

  public void releaseLock() {
    if (lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
  }

  /**
   * Update animation to the specified moment in time.
   * @param nowNanos Timestamp to advance to, nanoseconds.
   */
  void advance(long nowNanos) {
    lock.lock();
    try {
      if (inFlight.isEmpty()) {
        // Tasks may have been queued since the last animation finished.
        view.post(drainTask);
        return;
      }
      Iterator i = inFlight.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry) i.next();
        Card card = (Card) entry.getKey();
        CardFlight flight = (CardFlight) entry.getValue();
        if (flight.endTimeNanos == -1) {
          // The flight starts with its first frame.
          flight.endTimeNanos = nowNanos + flight.durationNanos;
        }
        if (nowNanos >= flight.endTimeNanos) {
          card.setPosition(flight.target);
          card.setAnimating(false);
          i.remove();
          view.requestRedraw();
        } else {
          // Move card closer to target according to easing function.
          float mix = (flight.endTimeNanos - nowNanos);
          mix /= flight.durationNanos;
          mix = Math.min(mix, 1f);
          // Using cosine for easing means the speed will not exceed 2x
          // the average speed.
          mix = (float) Math.cos(mix * Math.PI);
          mix = 1 - mix;
          mix = mix / 2;
          card.setPosition(new PointF(
              flight.target.x - flight.offset.x * mix,
              flight.target.y - flight.offset.y * mix));
        }
      }
      view.postInvalidate();
    } finally {
      lock.unlock();
    }
  }
}
