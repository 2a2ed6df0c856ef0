/*
 * Sorts card anchors largest first. The generic compare casts its arguments to CardAnchor and
 * defers to compareSizes, which subtracts sizes.
 */
package org.alrerio.solitaire.cardgame;

import java.util.Comparator;

import org.alrerio.solitaire.CardAnchor;

class FreeCellAnchorComparator implements Comparator {

	final FreeCellCardGame game;

	FreeCellAnchorComparator(FreeCellCardGame game) {
		this.game = game;
	}

	/*
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Object o1, Object o2) {
		return compareSizes((CardAnchor)o1, (CardAnchor)o2);
	}

	public int compareSizes(CardAnchor a1, CardAnchor a2) {
		// Anchors holding 2 and 6 cards give 6 - 2 = 4, placing the six-card anchor ahead.
		return a2.getCards().size() - a1.getCards().size();
	}

}
