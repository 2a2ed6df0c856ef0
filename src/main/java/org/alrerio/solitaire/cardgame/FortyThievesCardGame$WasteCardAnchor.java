package org.alrerio.solitaire.cardgame;

import android.util.Pair;

import java.util.List;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SplayedCardAnchor;

/**
 * Waste row, dealt into from the stock. Nothing can be dropped onto it.
 */
class FortyThievesCardGame$WasteCardAnchor extends SplayedCardAnchor {

    private static final long serialVersionUID = 20130514L;

    @Override
    public Pair getCardPosition(Card card) {
        int count = stack.size();
        // Only the top card has a position, given as its index and a count of one.
        if (count > 0 && card == stack.get(count - 1)) {
            return Pair.create(count - 1, 1);
        }
        return null;
    }

    @Override
    public int[] getLocation() {
        return null;
    }

    @Override
    public Integer findInsertIndex(Card card, List list) {
        return null;
    }
}
