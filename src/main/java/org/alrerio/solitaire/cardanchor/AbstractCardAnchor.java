package org.alrerio.solitaire.cardanchor;

import android.graphics.PointF;

import java.util.ArrayList;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.CardAnchor;

/**
 * A simple abstract implementation of CardAnchor that provides the position
 * concept for card anchors and trivial implementations for some other methods.
 * Note in particular that {@link #onClick} and {@link #onLongClick} do
 * nothing by default and need to be overridden in subclasses.
 */
public abstract class AbstractCardAnchor implements CardAnchor {
    private static final long serialVersionUID = 20130514L;
    
    /**
     * The stack runs from the bottom card to the top card, and getCards hands out this list
     * itself, not a copy.
     */
    protected final ArrayList<Card> stack = new ArrayList<Card>();
    
    /**
     * Current position of this card anchor.  If transient layout information
     * changes, <tt>layoutDirty</tt> will be marked as true.  This happens when
     * the position is changed, etc.
     */
    protected transient PointF position;
    /**
     * Position and dirty state are transient, so after deserialization they stay unset until a new
     * position is assigned.
     */
    protected transient boolean layoutDirty;
    
    
    /*
     * Base implementations of CardAnchor
     */
    
    @Override
    public ArrayList<Card> getCards() {
        return stack;
    }

    @Override
    public boolean isEmpty() {
        return stack.isEmpty();
    }

    @Override
    public boolean onClick(Card card) {
        // By default, a click does nothing.  Override in subclasses.
        return false;
    }
    
    @Override
    public boolean onLongClick(Card card) {
        // By default, a long click does nothing.  Override in subclasses.
        return false;
    }

    @Override
    public PointF getPosition() {
        return position;
    }
    
    public void setPosition(PointF pos) {
        position = pos;
        layoutDirty = true;
    }
    
    @Override
    public boolean isLayoutDirty() {
        // This returns the dirty flag directly, so it is true from any position or content change
        // until the next layout pass clears it.
        return layoutDirty;
    }
    
    @Override
    public void onCardsChanged() {
        // Marking the layout dirty makes the next place call recompute card positions.
        layoutDirty = true;
    }
}
