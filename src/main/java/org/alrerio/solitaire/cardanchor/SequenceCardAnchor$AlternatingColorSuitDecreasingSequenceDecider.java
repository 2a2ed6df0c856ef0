package org.alrerio.solitaire.cardanchor;

import org.alrerio.solitaire.Card;

/**
 * Allows only decreasing sequences of cards of alternating color.
 */
public class SequenceCardAnchor$AlternatingColorSuitDecreasingSequenceDecider
        implements SequenceCardAnchor$CardSequenceDecider {
    private static final long serialVersionUID = 20130514L;
    
    private final SequenceCardAnchor$CardRankComparator rankComparator;
    private final boolean mustBeginWithHighest;
    
    public SequenceCardAnchor$AlternatingColorSuitDecreasingSequenceDecider(SequenceCardAnchor$CardRankComparator rankComparator,
                                                         boolean mustBeginWithHighest) {
        this.rankComparator = rankComparator;
        this.mustBeginWithHighest = mustBeginWithHighest;
    }
    
    @Override
    public boolean isValidSequence(Card higherCard, Card lowerCard) {
        // A null higher card means an empty anchor. With mustBeginWithHighest, only the highest
        // rank may start the run. Nothing may follow the lowest rank, because its next lower rank
        // is null.
        return (higherCard == null) ? (!mustBeginWithHighest || (lowerCard.getRank() == rankComparator.getHighestRank()))
                                    : (higherCard.getSuit().getColor() != lowerCard.getSuit().getColor()
                                       && lowerCard.getRank() == rankComparator.getNextLowerRank(higherCard.getRank()));
    }
}
