package org.alrerio.solitaire.cardanchor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.alrerio.solitaire.Card$Rank;

/**
 * A comparator that allows you to sequence ranks in any specific order you'd like, along with
 * a bunch of handy utility functions.
 */
public class SequenceCardAnchor$AbstractCardRankComparator implements SequenceCardAnchor$CardRankComparator {
    private static final long serialVersionUID = 20130514L;
    
    /**
     * ranking maps a position to a rank and inverseRanking maps a rank back to its position. A
     * repeated rank keeps its last position.
     */
    private ArrayList<Card$Rank> ranking;
    private EnumMap<Card$Rank, Integer> inverseRanking;
    
    public SequenceCardAnchor$AbstractCardRankComparator(List<Card$Rank> rankOrder) {
        ranking = new ArrayList<Card$Rank>(rankOrder);
        inverseRanking = new EnumMap<Card$Rank, Integer>(Card$Rank.class);
        for (int i = 0; i < rankOrder.size(); ++i) {
            inverseRanking.put(rankOrder.get(i), i);
        }
    }
    
    @Override
    public Card$Rank getLowestRank() {
        // The order must not be empty, or these lookups throw.
        return ranking.get(0);
    }
    @Override
    public Card$Rank getHighestRank() {
        return ranking.get(ranking.size() - 1);
    }
    @Override
    public Card$Rank getNextHigherRank(Card$Rank rank) {
        // A rank missing from the order makes the map return null, and unboxing it throws. Past
        // either end, the neighbour methods return null.
        int idx = inverseRanking.get(rank) + 1;
        return (idx < ranking.size()) ? ranking.get(idx) : null;
    }
    @Override
    public Card$Rank getNextLowerRank(Card$Rank rank) {
        int idx = inverseRanking.get(rank) - 1;
        return (idx >= 0) ? ranking.get(idx) : null;
    }
    public int compareRanks(Card$Rank lhs, Card$Rank rhs) {
        // The result is a position difference. In ace-low order, ACE against KING gives 0 - 12 =
        // -12.
        return inverseRanking.get(lhs) - inverseRanking.get(rhs);
    }
    
    // Implementation of Comparator<Card$Rank> interface
    @Override
    public int compare(Card$Rank lhs, Card$Rank rhs) {
        return compareRanks(lhs, rhs);
    }
}
