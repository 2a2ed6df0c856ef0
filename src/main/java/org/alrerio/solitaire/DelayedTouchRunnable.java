/*
 * Runs a deferred long press: sets the view's longPressed flag, then hands the stored touch event
 * and index to handleLongClick.
 */
package org.alrerio.solitaire;

import android.view.MotionEvent;

class DelayedTouchRunnable implements Runnable {
  final SolitaireView view;

  final MotionEvent event;

  final int index;

  DelayedTouchRunnable(SolitaireView view, MotionEvent event, int index) {
    this.view = view;
    this.event = event;
    this.index = index;
  }

  @Override
  public void run() {
    view.longPressed = true;
    view.handleLongClick(event, index);
  }
}
