package org.alrerio.solitaire;

import android.graphics.PointF;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable because the recorded move and toggle actions keep anchor references in their
 * fields.
 */
public interface CardAnchor extends Serializable {
    public ArrayList getCards();

    public boolean canTake(Card card);

    public boolean hasHiddenCards();

    public Integer findInsertIndex(Card card, List draggedCardBounds);

    public boolean accepts(Card card);

    public void place(CardAnimator animator, CardTheme theme, float x, float y);

    public boolean isEmpty();

    public Pair getCardPosition(Card card);

    /**
     * Actions edit the list from getCards() directly and then call this.
     */
    public void onCardsChanged();

    public int[] getLocation();

    public PointF getPosition();
}
