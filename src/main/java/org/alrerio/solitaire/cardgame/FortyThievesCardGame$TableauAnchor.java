package org.alrerio.solitaire.cardgame;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$AceLowCardRankComparator;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$SameSuitDecreasingSequenceDecider;

/**
 * Tableau pile built down in the same suit, with aces low.
 */
class FortyThievesCardGame$TableauAnchor extends SequenceCardAnchor {

    private static final long serialVersionUID = 20130514L;

    final FortyThievesCardGame game;

    public FortyThievesCardGame$TableauAnchor(FortyThievesCardGame game) {
        super(new SequenceCardAnchor$SameSuitDecreasingSequenceDecider(
                SequenceCardAnchor$AceLowCardRankComparator.getInstance(), false));
        this.game = game;
    }

    @Override
    public boolean accepts(Card card) {
        // Always accepts, and selects this pile in the view as a side effect.
        game.getView().selectAnchor(this);
        return true;
    }
}
