package org.alrerio.solitaire.cardgame;

import android.util.Pair;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;

class KlondikeCardGame$FoundationAnchor extends SequenceCardAnchor {
    private static final long serialVersionUID = 20130514L;

    public KlondikeCardGame$FoundationAnchor() {
        super(new SequenceCardAnchor.SameSuitIncreasingSequenceDecider(
                SequenceCardAnchor.AceLowCardRankComparator.getInstance(), true));
    }

    /**
     * Only the top card can be picked up, with its index and a count of 1. Any other card, or an
     * empty pile, gives null.
     */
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
}
