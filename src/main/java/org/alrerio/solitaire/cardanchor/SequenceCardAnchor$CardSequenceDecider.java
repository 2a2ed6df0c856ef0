package org.alrerio.solitaire.cardanchor;

import java.io.Serializable;

import org.alrerio.solitaire.Card;

public interface SequenceCardAnchor$CardSequenceDecider extends Serializable {
    /**
     * earlierCard lies nearer the bottom of the stack and is null when checking against an empty
     * anchor.
     */
    public boolean isValidSequence(Card earlierCard, Card laterCard);
}
