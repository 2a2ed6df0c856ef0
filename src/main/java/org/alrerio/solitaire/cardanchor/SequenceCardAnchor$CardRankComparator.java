package org.alrerio.solitaire.cardanchor;

import java.io.Serializable;
import java.util.Comparator;

import org.alrerio.solitaire.Card$Rank;

/**
 * Both neighbour methods are compared with == by the deciders, so they must return the same enum
 * constants.
 */
public interface SequenceCardAnchor$CardRankComparator extends Serializable, Comparator<Card$Rank> {
    public Card$Rank getLowestRank();
    public Card$Rank getNextHigherRank(Card$Rank rank);
    public Card$Rank getHighestRank();
    public Card$Rank getNextLowerRank(Card$Rank rank);
}
