package org.alrerio.solitaire.cardgame;

import android.util.Pair;

import java.util.List;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SplayedCardAnchor;

/** A stack that can be used to organize the waste cards. */
class KlondikeCardGame$WasteCardAnchor extends SplayedCardAnchor {
    private static final long serialVersionUID = 20130514L;

    @Override
    public Pair<Integer, Integer> getCardPosition(Card card) {
        Pair<Integer, Integer> rval = null;
        int cutoff = this.stack.size();
        if (cutoff > 0) {
            if (card == this.stack.get(cutoff-1)) {
                rval = Pair.create(cutoff-1, 1);
            }
        }
        return rval;
    }

    @Override
    public int[] getLocation() {
        return null;
    }

    @Override
    public Integer findInsertIndex(final Card card, final List<Card> cards) {
        return null;
    }
}
