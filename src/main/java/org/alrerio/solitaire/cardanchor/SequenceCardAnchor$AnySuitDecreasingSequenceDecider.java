package org.alrerio.solitaire.cardanchor;

import org.alrerio.solitaire.Card;

/**
 * Allows only decreasing sequences of cards of any suit.
 */
public class SequenceCardAnchor$AnySuitDecreasingSequenceDecider implements SequenceCardAnchor$CardSequenceDecider {
    private static final long serialVersionUID = 20130514L;
    
    private final SequenceCardAnchor$CardRankComparator rankComparator;
    private final boolean mustBeginWithHighest;
    
    public SequenceCardAnchor$AnySuitDecreasingSequenceDecider(SequenceCardAnchor$CardRankComparator rankComparator,
                                            boolean mustBeginWithHighest) {
        this.rankComparator = rankComparator;
        this.mustBeginWithHighest = mustBeginWithHighest;
    }
    
    @Override
    public boolean isValidSequence(Card higherCard, Card lowerCard) {
        // Suit is ignored here, and only the rank must step down by one. A null higher card
        // triggers the starting-rank rule.
        return (higherCard == null) ? (!mustBeginWithHighest || (lowerCard.getRank() == rankComparator.getHighestRank()))
                                    : (lowerCard.getRank() == rankComparator.getNextLowerRank(higherCard.getRank()));
    }
}
