package org.alrerio.solitaire.cardanchor;

import android.util.Pair;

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
    protected final SequenceCardAnchor$CardSequenceDecider dragCardSequenceDecider;
    protected final SequenceCardAnchor$CardSequenceDecider dropCardSequenceDecider;
    
    /**
     * Create a new anchor where the cards have the same drag and drop rules.
     */
    public SequenceCardAnchor(SequenceCardAnchor$CardSequenceDecider cardSequenceDecider) {
        this.dragCardSequenceDecider = cardSequenceDecider;
        this.dropCardSequenceDecider = cardSequenceDecider;
    }
    
    /**
     * Create a new anchor where the rules for a valid drop sequence may be
     * different than the sequence of cards it allows to be dragged.  For
     * example, an anchor may allow dragging of alternating color sequences,
     * but only same suit sequences may be dropped.
     */
    public SequenceCardAnchor(SequenceCardAnchor$CardSequenceDecider dragCardSequenceDecider,
                              SequenceCardAnchor$CardSequenceDecider dropCardSequenceDecider) {
        this.dragCardSequenceDecider = dragCardSequenceDecider;
        this.dropCardSequenceDecider = dropCardSequenceDecider;
    }
    
    /**
     * The result is the first index and length of the draggable run at the top. For six cards
     * whose top three form a run, that is (3, 3).
     */
    @Override
    public Pair<Integer, Integer> getCardPosition(Card card) {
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
                    
                    cardFound |= iterCard == card;
                    if (previousCard != null && !dragCardSequenceDecider.isValidSequence(iterCard, previousCard))
                        break;
                    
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
    public int[] getLocation() {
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
}
