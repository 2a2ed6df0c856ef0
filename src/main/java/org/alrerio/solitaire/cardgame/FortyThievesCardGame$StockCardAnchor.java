package org.alrerio.solitaire.cardgame;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import java.util.List;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.R;
import org.alrerio.solitaire.cardanchor.SplayedCardAnchor;

/**
 * Face-down stock. Dropping onto it deals, and taking from it only reports how many cards remain.
 */
class FortyThievesCardGame$StockCardAnchor extends SplayedCardAnchor {

    private static final long serialVersionUID = 20130514L;

    final FortyThievesCardGame game;

    FortyThievesCardGame$StockCardAnchor(FortyThievesCardGame game) {
        this.game = game;
    }

    @Override
    public boolean accepts(Card card) {
        // Accepting a card means dealing one. The result is false once the stock is empty.
        return game.deal();
    }

    @Override
    public Integer findInsertIndex(Card card, List list) {
        // Never offers a destination for moved cards.
        return null;
    }

    @Override
    public boolean canTake(Card card) {
        int count = stack.size();
        Context context = game.getView().getContext();
        Toast.makeText(context, context.getResources().getQuantityString(
                R.plurals.toast_n_cards_in_stock, count, count), Toast.LENGTH_SHORT).show();
        // Cards can never be taken from the stock. The toast shows the count instead.
        return false;
    }

    @Override
    public int[] getLocation() {
        return null;
    }

    @Override
    public Pair getCardPosition(Card card) {
        return null;
    }
}
