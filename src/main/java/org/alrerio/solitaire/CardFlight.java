package org.alrerio.solitaire;

import android.graphics.PointF;

class CardFlight {
  final CardAnimator2 animator;
  public final PointF offset;
  final PointF target;
  public final long durationNanos;
  /** Filled in lazily with the first frame of the flight. */
  long endTimeNanos;

  public CardFlight(CardAnimator2 animator, Card card, PointF target) {
    this.animator = animator;
    // The offset starts from the card's position at creation, which is mid-flight if the card is
    // already moving.
    PointF from = card.getPosition();
    offset = new PointF(target.x - from.x, target.y - from.y);
    // Duration grows with the square root of the distance; it is zero when
    // the offset is zero.
    durationNanos = (long) ((float) Math.sqrt(offset.length() / animator.speed * 4f) / 4f * 1e9f);
    this.target = target;
    // Set to an invalid time until the flight has actually started, which
    // is approximated by the first frame.
    endTimeNanos = -1;
  }
}
