package org.alrerio.solitaire.cardanchor;

import org.alrerio.solitaire.Card;

/**
 * Allows only increasing sequences of cards of the same suit.
 */
public class SequenceCardAnchor$SameSuitIncreasingSequenceDecider implements SequenceCardAnchor$CardSequenceDecider {
    private static final long serialVersionUID = 20130514L;
    
    private final SequenceCardAnchor$CardRankComparator rankComparator;
    private final boolean mustBeginWithLowest;
    
    public SequenceCardAnchor$SameSuitIncreasingSequenceDecider(SequenceCardAnchor$CardRankComparator rankComparator,
                                             boolean mustBeginWithLowest) {
        this.rankComparator = rankComparator;
        this.mustBeginWithLowest = mustBeginWithLowest;
    }
    
    @Override
    public boolean isValidSequence(Card lowerCard, Card higherCard) {
        // Suits must match and the rank must rise by exactly one. Nothing follows the highest
        // rank, whose next higher rank is null.
        return (lowerCard == null) ? (!mustBeginWithLowest || (higherCard.getRank() == rankComparator.getLowestRank()))
                                   : (lowerCard.getSuit() == higherCard.getSuit()
                                      && higherCard.getRank() == rankComparator.getNextHigherRank(lowerCard.getRank()));
    }
}
