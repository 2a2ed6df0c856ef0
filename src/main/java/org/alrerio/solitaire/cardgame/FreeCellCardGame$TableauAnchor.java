package org.alrerio.solitaire.cardgame;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$AceLowCardRankComparator;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor$AlternatingColorSuitDecreasingSequenceDecider;

class FreeCellCardGame$TableauAnchor extends SequenceCardAnchor {

	private static final long serialVersionUID = 20130514L;

	final FreeCellCardGame game;


	public FreeCellCardGame$TableauAnchor(FreeCellCardGame game) {
		// Which runs may be built on this pile is decided by the sequence decider passed here.
		super(new SequenceCardAnchor$AlternatingColorSuitDecreasingSequenceDecider(SequenceCardAnchor$AceLowCardRankComparator.getInstance(), false));
		this.game = game;
	}

	@Override
	public boolean accepts(Card firstCard) {
		// Every card is accepted. The call also marks this pile as selected in the view.
		game.getView().selectAnchor(this);
		return true;
	}

}
