package org.alrerio.solitaire.cardanchor;

import org.alrerio.solitaire.Card;

/**
 * Allows only decreasing sequences of cards of the same suit.
 */
public class SequenceCardAnchor$SameSuitDecreasingSequenceDecider implements SequenceCardAnchor$CardSequenceDecider {
    private static final long serialVersionUID = 20130514L;
    
    private final SequenceCardAnchor$CardRankComparator rankComparator;
    private final boolean mustBeginWithHighest;
    
    public SequenceCardAnchor$SameSuitDecreasingSequenceDecider(SequenceCardAnchor$CardRankComparator rankComparator,
                                             boolean mustBeginWithHighest) {
        this.rankComparator = rankComparator;
        this.mustBeginWithHighest = mustBeginWithHighest;
    }
    
    @Override
    public boolean isValidSequence(Card higherCard, Card lowerCard) {
        // Suits must match and the rank must fall by exactly one. A null higher card triggers the
        // starting-rank rule.
        return (higherCard == null) ? (!mustBeginWithHighest || (lowerCard.getRank() == rankComparator.getHighestRank()))
                                    : (higherCard.getSuit() == lowerCard.getSuit()
                                       && lowerCard.getRank() == rankComparator.getNextLowerRank(higherCard.getRank()));
    }
}
