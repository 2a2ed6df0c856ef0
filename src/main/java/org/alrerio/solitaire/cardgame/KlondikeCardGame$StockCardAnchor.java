package org.alrerio.solitaire.cardgame;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import java.util.List;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.R;
import org.alrerio.solitaire.cardanchor.SplayedCardAnchor;

/** A pile that can be used for drawing and re-drawing cards. */
class KlondikeCardGame$StockCardAnchor extends SplayedCardAnchor {
    private static final long serialVersionUID = 20130514L;

    final KlondikeCardGame game;

    KlondikeCardGame$StockCardAnchor(final KlondikeCardGame game) {
        this.game = game;
    }

    @Override
    public Pair<Integer, Integer> getCardPosition(Card card) {
        return null;
    }

    @Override
    public int[] getLocation() {
        return null;
    }

    @Override
    public Integer findInsertIndex(final Card card, final List<Card> cards) {
        return null;
    }

    @Override
    public boolean accepts(Card card) {
        // Dropping or tapping on the stock deals instead of taking a card. The result is whether
        // the stock or the waste still holds cards.
        return this.game.deal();
    }

    @Override
    public boolean canTake(Card card) {
        // Cards are never taken from the stock directly; a toast shows the stock count instead.
        int numCards = this.stack.size();
        Context context = this.game.getView().getContext();
        Toast.makeText(context, context.getResources().getQuantityString(
                R.plurals.toast_n_cards_in_stock, numCards, numCards), Toast.LENGTH_SHORT).show();
        return false;
    }
}
