/*
 * Moves cards toward their targets frame by frame along an eased curve, and holds queued tasks
 * until no card is moving. moveCard registers a move and starts the frame loop. doFrame advances
 * every move and, once none remain, stops and posts QueueRunner, which drains the queue through
 * runQueued. Every overridden method and runQueued synchronize on the animator, so the moves and
 * the queue share one lock.
 */
package org.alrerio.solitaire;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.os.Build;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Animate card positions over time.
 *
 * Requires API 16.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FrameCardAnimator implements Choreographer.FrameCallback, CardAnimator {
    private final SolitaireView view;
    private final Choreographer choreographer;
    /**
     * Keyed by card identity, so moving a card again replaces its earlier move.
     */
    private final IdentityHashMap movingCards;
    private final ArrayList pendingQueue;
    /**
     * Distance scale for MoveAnimation durations; the view passes 1.5 times its diagonal.
     */
    final float speedScale;
    private final Runnable queueRunner = new QueueRunner(this);

    public FrameCardAnimator(SolitaireView view, float speedScale) {
        this.view = view;
        choreographer = Choreographer.getInstance();
        movingCards = new IdentityHashMap();
        pendingQueue = new ArrayList();
        this.speedScale = speedScale;
    }

    /**
     * Starts the frame loop only when the map was empty, since doFrame reposts itself while moves
     * remain. The redraw request rebuilds the static buffer, which leaves out animating cards.
     */
    @Override
    public synchronized void moveCard(Card card, PointF target) {
        if (movingCards.isEmpty()) {
            choreographer.postFrameCallback(this);
        }
        movingCards.put(card, new MoveAnimation(this, card, target));
        card.setAnimating(true);
        view.requestRedraw();
    }

    /**
     * Stops as soon as a task starts a move, leaving later tasks for doFrame to resume once the
     * map empties.
     */
    final synchronized void runQueued() {
        while (!pendingQueue.isEmpty() && movingCards.isEmpty()) {
            Runnable runnable = (Runnable) pendingQueue.remove(0);
            runnable.run();
        }
    }

    @Override
    public synchronized void enqueue(Runnable runnable) {
        pendingQueue.add(runnable);
        if (movingCards.isEmpty()) {
            view.post(queueRunner);
        }
    }

    @Override
    public synchronized void clearQueue() {
        pendingQueue.clear();
    }

    /**
     * Snaps every move to its target and drops all queued tasks as well.
     */
    @Override
    public synchronized void finish() {
        Iterator<Map.Entry> iterator = movingCards.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            Card card = (Card) entry.getKey();
            MoveAnimation animation = (MoveAnimation) entry.getValue();
            card.setPosition(animation.target);
            card.setAnimating(false);
        }
        movingCards.clear();
        pendingQueue.clear();
        view.requestRedraw();
    }

    @Override
    public synchronized void doFrame(long frameTimeNanos) {
        if (movingCards.isEmpty()) {
            view.post(queueRunner);
        } else {
            choreographer.postFrameCallback(this);
            Iterator<Map.Entry> iterator = movingCards.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = iterator.next();
                Card card = (Card) entry.getKey();
                MoveAnimation animation = (MoveAnimation) entry.getValue();
                // With the -1 sentinel, the clock starts at the first frame that sees the move,
                // not at moveCard.
                if (animation.endTime == -1) {
                    animation.endTime = frameTimeNanos + animation.duration;
                }
                if (frameTimeNanos >= animation.endTime) {
                    card.setPosition(animation.target);
                    card.setAnimating(false);
                    iterator.remove();
                    view.requestRedraw();
                    continue;
                }
                // progress runs from 1 down to 0 and scale eases the same way, so the card goes
                // from target minus offset to the target; at progress 0.5, scale is 0.5 and the
                // card is halfway.
                float progress = Math.min((float) (animation.endTime - frameTimeNanos) / animation.duration, 1);
                final float scale = (1 - (float) Math.cos(progress * Math.PI)) / 2;
                card.setPosition(new PointF(animation.target.x - (animation.offset.x * scale),
                        animation.target.y - (animation.offset.y * scale)));
            }
            view.postInvalidate();
        }
    }
}
