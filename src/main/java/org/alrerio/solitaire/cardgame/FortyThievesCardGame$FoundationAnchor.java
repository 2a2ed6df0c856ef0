package org.alrerio.solitaire.cardgame;

import android.util.Pair;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$AceLowCardRankComparator;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$SameSuitIncreasingSequenceDecider;

/**
 * Foundation pile built up in the same suit from ace, with aces low.
 */
class FortyThievesCardGame$FoundationAnchor extends SequenceCardAnchor {

    private static final long serialVersionUID = 20130514L;

    public FortyThievesCardGame$FoundationAnchor() {
        super(new SequenceCardAnchor$SameSuitIncreasingSequenceDecider(
                SequenceCardAnchor$AceLowCardRankComparator.getInstance(), true));
    }

    @Override
    public Pair getCardPosition(Card card) {
        // Foundation cards never get a position.
        return null;
    }
}
