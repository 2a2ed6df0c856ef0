package org.alrerio.solitaire.cardanchor;

import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

import org.alrerio.solitaire.Card;

/**
 * A card anchor that contains a series of cards laid out in a sequence.
 * This class has separate concepts for deciding whether to take a card or
 * card subsequence from this anchor and deciding whether a subsequence of
 * cards can be dropped onto the anchor.  This allows restrictions such as
 * disallowing dragging alternating color sequences of cards even though you
 * can drop them.
 */
public class SequenceCardAnchor extends SplayedCardAnchor {
    private static final long serialVersionUID = 20130514L;
    
    /**
     * The drag decider governs what may be picked up and the drop decider governs what may be
     * added.
     */
    protected final SequenceCardAnchor.CardSequenceDecider dragCardSequenceDecider;
    protected final SequenceCardAnchor.CardSequenceDecider dropCardSequenceDecider;
    
    /**
     * Create a new anchor where the cards have the same drag and drop rules.
     */
    public SequenceCardAnchor(SequenceCardAnchor.CardSequenceDecider cardSequenceDecider) {
        this.dragCardSequenceDecider = cardSequenceDecider;
        this.dropCardSequenceDecider = cardSequenceDecider;
    }
    
    /**
     * Create a new anchor where the rules for a valid drop sequence may be
     * different than the sequence of cards it allows to be dragged.  For
     * example, an anchor may allow dragging of alternating color sequences,
     * but only same suit sequences may be dropped.
     */
    public SequenceCardAnchor(SequenceCardAnchor.CardSequenceDecider dragCardSequenceDecider,
                              SequenceCardAnchor.CardSequenceDecider dropCardSequenceDecider) {
        this.dragCardSequenceDecider = dragCardSequenceDecider;
        this.dropCardSequenceDecider = dropCardSequenceDecider;
    }
    
    /**
     * The result is the first index and length of the draggable run at the top. For six cards
     * whose top three form a run, that is (3, 3).
     */
    @Override
    public Pair<Integer, Integer> getDragRange(Card card) {
        /* Walk backwards from the last card in the stack as long as the
         * cards form a valid drag sequence, noting whether the given card
         * was reached on the way.  */
        Pair<Integer, Integer> result = null;
        Card previousCard = null;
        boolean cardFound = false;
        int numCards = 0;
        int n = stack.size();
        if (n != 0) {
            int idx = n - 1;
            // The top card always yields a run of one, even when it is face down.
            if (card == stack.get(idx)) {
                result = Pair.create(idx, 1);
            } else {
                // The walk stops at the first face-down card or at the first pair the drag decider
                // rejects.
                while (idx >= 0) {
                    Card iterCard = stack.get(idx);
                    /* If card is face down, then sequence couldn't include
                     * and all cards before are definitely not in the
                     * valid sequence, so we're done checking. */
                    if (iterCard.isFaceDown()) break;
                    
                    if (previousCard != null && !dragCardSequenceDecider.isValidSequence(iterCard, previousCard))
                        break;
                    cardFound |= iterCard == card;
                    
                    previousCard = iterCard;
                    numCards++;
                    idx--;
                }
                // The result is null when the stack is empty or the card was not met before the
                // walk stopped.
                if (cardFound && numCards > 0)
                    result = Pair.create((n - numCards), numCards);
            }
        }
        return result;
    }
    
    @Override
    public int[] getRunLengths() {
        int[] result = null;
        Card previousCard = null;
        int n = stack.size();
        if (n != 0) {
            result = new int[n];
            for (int i = n-1; i >= 0; --i) {
                Card iterCard = stack.get(i);
                if (iterCard.isFaceDown()) break;
                
                if (previousCard != null && !dragCardSequenceDecider.isValidSequence(iterCard, previousCard))
                    break;
                
                result[i] = n - i;
                
                previousCard = iterCard;
            }
        }
        return result;
    }
    
    @Override
    public Integer findInsertIndex(Card prependedCard, List<Card> sequence) {
        Integer result = null;
        Card previousCard = null;
        int n = stack.size();
        if (n != 0) previousCard = stack.get(n-1);
        assert previousCard == null || !previousCard.isFaceDown();
        for (Card iterCard: sequence) {
            // On an empty anchor the decider receives null as the earlier card, which is how rules
            // about starting ranks apply.
            if (!dropCardSequenceDecider.isValidSequence(previousCard, iterCard))
                return result;
            
            previousCard = iterCard;
        }
        return Integer.valueOf(n);
    }

    /**
     * A comparator that allows you to sequence ranks in any specific order you'd like, along with
     * a bunch of handy utility functions.
     */
    public static class AbstractCardRankComparator implements SequenceCardAnchor.CardRankComparator {
        private static final long serialVersionUID = 20130514L;
    
        /**
         * ranking maps a position to a rank and inverseRanking maps a rank back to its position. A
         * repeated rank keeps its last position.
         */
        private ArrayList<Card.Rank> ranking;
        private EnumMap<Card.Rank, Integer> inverseRanking;
    
        public AbstractCardRankComparator(List<Card.Rank> rankOrder) {
            ranking = new ArrayList<Card.Rank>(rankOrder);
            inverseRanking = new EnumMap<Card.Rank, Integer>(Card.Rank.class);
            for (int i = 0; i < rankOrder.size(); ++i) {
                inverseRanking.put(rankOrder.get(i), i);
            }
        }
    
        @Override
        public Card.Rank getLowestRank() {
            // The order must not be empty, or these lookups throw.
            return ranking.get(0);
        }
        @Override
        public Card.Rank getHighestRank() {
            return ranking.get(ranking.size() - 1);
        }
        @Override
        public Card.Rank getNextHigherRank(Card.Rank rank) {
            // A rank missing from the order makes the map return null, and unboxing it throws. Past
            // either end, the neighbour methods return null.
            int idx = inverseRanking.get(rank) + 1;
            return (idx < ranking.size()) ? ranking.get(idx) : null;
        }
        @Override
        public Card.Rank getNextLowerRank(Card.Rank rank) {
            int idx = inverseRanking.get(rank) - 1;
            return (idx >= 0) ? ranking.get(idx) : null;
        }
        public int compareRanks(Card.Rank lhs, Card.Rank rhs) {
            // The result is a position difference. In ace-low order, ACE against KING gives 0 - 12 =
            // -12.
            return inverseRanking.get(lhs) - inverseRanking.get(rhs);
        }
    
        // Implementation of Comparator<Card.Rank> interface
        @Override
        public int compare(Card.Rank lhs, Card.Rank rhs) {
            return compareRanks(lhs, rhs);
        }
    }

    public static class AceLowCardRankComparator extends SequenceCardAnchor.AbstractCardRankComparator {
        private static final long serialVersionUID = 20130514L;
    
        /**
         * One shared instance serves all callers. Its ranking is fixed at construction and never
         * changed.
         */
        private static SequenceCardAnchor.AceLowCardRankComparator instance = new SequenceCardAnchor.AceLowCardRankComparator();
    
        public AceLowCardRankComparator() {
            // The order runs from ACE at position 0 to KING at position 12, so KING is the highest
            // rank and nothing lies below ACE.
            super(new ArrayList<Card.Rank>(Arrays.asList(
                                                         Card.Rank.ACE,
                                                         Card.Rank.TWO,
                                                         Card.Rank.THREE,
                                                         Card.Rank.FOUR,
                                                         Card.Rank.FIVE,
                                                         Card.Rank.SIX,
                                                         Card.Rank.SEVEN,
                                                         Card.Rank.EIGHT,
                                                         Card.Rank.NINE,
                                                         Card.Rank.TEN,
                                                         Card.Rank.JACK,
                                                         Card.Rank.QUEEN,
                                                         Card.Rank.KING)));
        }
    
        public static SequenceCardAnchor.AceLowCardRankComparator getInstance() {
            return instance;
        }
    }

    /**
     * Allows only decreasing sequences of cards of alternating color.
     */
    public static class AlternatingColorSuitDecreasingSequenceDecider
            implements SequenceCardAnchor.CardSequenceDecider {
        private static final long serialVersionUID = 20130514L;
    
        private final SequenceCardAnchor.CardRankComparator rankComparator;
        private final boolean mustBeginWithHighest;
    
        public AlternatingColorSuitDecreasingSequenceDecider(SequenceCardAnchor.CardRankComparator rankComparator,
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

    /**
     * Allows only decreasing sequences of cards of any suit.
     */
    public static class AnySuitDecreasingSequenceDecider implements SequenceCardAnchor.CardSequenceDecider {
        private static final long serialVersionUID = 20130514L;
    
        private final SequenceCardAnchor.CardRankComparator rankComparator;
        private final boolean mustBeginWithHighest;
    
        public AnySuitDecreasingSequenceDecider(SequenceCardAnchor.CardRankComparator rankComparator,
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

    /**
     * Both neighbour methods are compared with == by the deciders, so they must return the same enum
     * constants.
     */
    public interface CardRankComparator extends Serializable, Comparator<Card.Rank> {
        public Card.Rank getLowestRank();
        public Card.Rank getNextHigherRank(Card.Rank rank);
        public Card.Rank getHighestRank();
        public Card.Rank getNextLowerRank(Card.Rank rank);
    }

    public interface CardSequenceDecider extends Serializable {
        /**
         * earlierCard lies nearer the bottom of the stack and is null when checking against an empty
         * anchor.
         */
        public boolean isValidSequence(Card earlierCard, Card laterCard);
    }

    /**
     * Allows only decreasing sequences of cards of the same suit.
     */
    public static class SameSuitDecreasingSequenceDecider implements SequenceCardAnchor.CardSequenceDecider {
        private static final long serialVersionUID = 20130514L;
    
        private final SequenceCardAnchor.CardRankComparator rankComparator;
        private final boolean mustBeginWithHighest;
    
        public SameSuitDecreasingSequenceDecider(SequenceCardAnchor.CardRankComparator rankComparator,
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

    /**
     * Allows only increasing sequences of cards of the same suit.
     */
    public static class SameSuitIncreasingSequenceDecider implements SequenceCardAnchor.CardSequenceDecider {
        private static final long serialVersionUID = 20130514L;
    
        private final SequenceCardAnchor.CardRankComparator rankComparator;
        private final boolean mustBeginWithLowest;
    
        public SameSuitIncreasingSequenceDecider(SequenceCardAnchor.CardRankComparator rankComparator,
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
}
