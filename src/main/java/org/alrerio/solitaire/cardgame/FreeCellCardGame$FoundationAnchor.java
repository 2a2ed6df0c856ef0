package org.alrerio.solitaire.cardgame;

import android.util.Pair;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$AceLowCardRankComparator;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$SameSuitIncreasingSequenceDecider;

class FreeCellCardGame$FoundationAnchor extends SequenceCardAnchor {

	private static final long serialVersionUID = 20130514L;


	/**
	 * The sequence decider given here decides which cards may be placed on this foundation.
	 */
	public FreeCellCardGame$FoundationAnchor() {
		super(new SequenceCardAnchor$SameSuitIncreasingSequenceDecider(SequenceCardAnchor$AceLowCardRankComparator.getInstance(), true));
	}

	@Override
	public Pair getCardPosition(Card c) {
		return null;
	}

}
