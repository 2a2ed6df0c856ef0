/*
 * Checks under Robolectric that launching SolitaireActivity deals a fresh Klondike game, reading
 * the game's anchors in iteration order and checking the stock and tableau layout.
 */
package org.alrerio.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.alrerio.solitaire.cardgame.KlondikeCardGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolitaireActivityTest {

    @Test
    public void startDealsNewKlondikeGame() {
        SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        // Runs tasks posted to the main looper so the game is set up before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        CardGame game = activity.solitaireView.getGame();
        assertTrue(game instanceof KlondikeCardGame);
        List<CardAnchor> anchors = new ArrayList<CardAnchor>();
        for (CardAnchor anchor : game.getAnchors()) {
            anchors.add(anchor);
        }
        // stock, waste, four foundations, seven tableau piles
        assertEquals(13, anchors.size());
        List<Card> stock = anchors.get(0).getCards();
        // 52 cards minus 28 dealt to the tableau (1+2+…+7) leaves 24.
        assertEquals(24, stock.size());
        for (Card card : stock) {
            assertTrue(card.isFaceDown());
        }
        for (int pile = 0; pile < 7; pile++) {
            // Index 0 is stock, 1 waste, 2–5 foundations, so tableau piles start at 6.
            List<Card> cards = anchors.get(6 + pile).getCards();
            assertEquals(pile + 1, cards.size());
            for (int i = 0; i < cards.size(); i++) {
                // Only each pile's top card is face up; pile 2 has cards 0 and 1 face down and
                // card 2 face up.
                assertEquals(i < pile, cards.get(i).isFaceDown());
            }
        }
    }
}
