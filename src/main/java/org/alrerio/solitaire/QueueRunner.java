/*
 * Posted to the view so the animator's queue drains on the UI thread.
 */
package org.alrerio.solitaire;

class QueueRunner implements Runnable {
    final FrameCardAnimator animator;

    QueueRunner(FrameCardAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void run() {
        animator.runQueued();
    }
}
