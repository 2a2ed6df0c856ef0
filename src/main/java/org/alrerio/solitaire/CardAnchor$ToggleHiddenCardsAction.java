package org.alrerio.solitaire;

import java.util.List;

public class CardAnchor$ToggleHiddenCardsAction implements CardGame.ActionRecord.Action {
    public final CardAnchor anchor;
    public final int index;
    public final int count;

    private static final long serialVersionUID = 20130514L;

    public CardAnchor$ToggleHiddenCardsAction(CardAnchor anchor, int index, int count) {
        if (count == 0) {
            throw new IllegalArgumentException("cannot perform action on zero cards");
        }
        this.anchor = anchor;
        this.index = index;
        this.count = count;
    }

    @Override
    public void redo() {
        // Each card flips on its own, so mixed hidden states stay mixed. A range past the list
        // size throws.
        for (Card card : (List<Card>) anchor.getCards().subList(index, index + count)) {
            card.setHidden(!card.isHidden());
        }
        anchor.onCardsChanged();
    }

    // Toggling is its own inverse
    @Override
    public void undo() {
        redo();
    }
}
