/*
 * Holds one card move for FrameCardAnimator: the offset from start to target, and a duration that
 * grows with the square root of distance, 0.5 s when the distance equals speedScale.
 */
package org.alrerio.solitaire;

import android.graphics.PointF;

class MoveAnimation {
    public final PointF offset;
    public final long duration;
    final PointF target;
    final FrameCardAnimator owner;
    long endTime;

    public MoveAnimation(FrameCardAnimator owner, Card card, PointF target) {
        this.owner = owner;
        PointF cardPos = card.getPosition();
        offset = new PointF(target.x - cardPos.x, target.y - cardPos.y);
        duration = (long) ((float) Math.sqrt(offset.length() / owner.speedScale * 4) / 4 * 1e9f);
        this.target = target;
        endTime = -1;
    }
}
