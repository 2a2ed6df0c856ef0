package org.alrerio.solitaire.cardanchor;

import org.alrerio.solitaire.CardGame$ActionRecord$Action;

public class SplayedCardAnchor$SetStackedCountAction implements CardGame$ActionRecord$Action {
    private static final long serialVersionUID = 20130514L;
    
    /**
     * oldStackedCount is read at construction, so the action must be built before the anchor's
     * count changes.
     */
    public final SplayedCardAnchor anchor;
    public final int oldStackedCount, newStackedCount;
    
    public SplayedCardAnchor$SetStackedCountAction(SplayedCardAnchor anchor, int newStackedCount) {
        this.anchor = anchor;
        this.oldStackedCount = anchor.getStackedCount();
        this.newStackedCount = newStackedCount;
    }
    
    @Override
    public void redo() {
        anchor.setStackedCount(newStackedCount);
        anchor.onCardsChanged();
    }
    
    @Override
    public void undo() {
        anchor.setStackedCount(oldStackedCount);
        anchor.onCardsChanged();
    }
}
