package org.alrerio.solitaire.cardgame;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;

/** One of the seven tableau piles. */
class KlondikeCardGame$TableauAnchor extends SequenceCardAnchor {
    private static final long serialVersionUID = 20130514L;

    final KlondikeCardGame game;

    public KlondikeCardGame$TableauAnchor(KlondikeCardGame game) {
        // Tableau piles build down in alternating colours.
        super(new SequenceCardAnchor.AlternatingColorSuitDecreasingSequenceDecider(
                SequenceCardAnchor.AceLowCardRankComparator.getInstance(), true));
        this.game = game;
    }

    @Override
    public boolean accepts(Card card) {
        // The tap is forwarded to the view, and the method always returns true.
        this.game.getView().onAnchorTapped(this);
        return true;
    }
}
