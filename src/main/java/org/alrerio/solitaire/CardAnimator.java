/*
 * Contract through which the view moves cards, queues follow-up work, and completes pending moves.
 */
package org.alrerio.solitaire;

import android.graphics.PointF;

public interface CardAnimator {
    void moveCard(Card card, PointF target);

    void enqueue(Runnable runnable);

    void clearQueue();

    void finish();
}
