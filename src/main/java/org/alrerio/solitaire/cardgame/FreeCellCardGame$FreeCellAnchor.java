package org.alrerio.solitaire.cardgame;

import android.util.Pair;

import java.util.List;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SplayedCardAnchor;

class FreeCellCardGame$FreeCellAnchor extends SplayedCardAnchor {

	private static final long serialVersionUID = 20130514L;


	@Override
	public Pair getCardPosition(Card c) {
		if (stack.isEmpty()) {
			return null;
		}
		return Pair.create(0, 1);
	}

	@Override
	public int[] getLocation() {
		return null;
	}


	@Override
	public Integer findInsertIndex(Card firstCard, List cards) {
		return stack.isEmpty() && cards.size() == 1 ? 0 : null;
	}

}
