package org.alrerio.solitaire;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playing card. A new card is face down; position, lifted and animating are drawing state and
 * are not saved with the game.
 */
public class Card implements Serializable {
    private static final long serialVersionUID = 20130514L;

    public enum Rank {
        ACE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING
    }

    public enum Suit {
        CLUBS(Color.BLACK), DIAMONDS(Color.RED), HEARTS(Color.RED), SPADES(Color.BLACK);

        public enum Color {
            BLACK, RED
        }

        private final Color color;

        Suit(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }

    private final Rank rank;
    private final Suit suit;
    private boolean faceDown = true;
    private transient boolean lifted;
    private transient boolean animating;
    private transient PointF position;

    public Card(Rank rank, Suit suit) {
        this.rank = rank;
        this.suit = suit;
    }

    /**
     * The 52 cards of one deck, suit by suit.
     */
    public static ArrayList<Card> createDeck() {
        ArrayList<Card> cards = new ArrayList<Card>(52);
        for (Suit suit : Suit.values()) {
            cards.addAll(createSuit(suit));
        }
        return cards;
    }

    /**
     * The 13 cards of one suit, ace to king.
     */
    public static ArrayList<Card> createSuit(Suit suit) {
        ArrayList<Card> cards = new ArrayList<Card>(13);
        for (Rank rank : Rank.values()) {
            cards.add(new Card(rank, suit));
        }
        return cards;
    }

    public Rank getRank() {
        return rank;
    }

    public Suit getSuit() {
        return suit;
    }

    public boolean isFaceDown() {
        return faceDown;
    }

    public void setFaceDown(boolean faceDown) {
        this.faceDown = faceDown;
    }

    /**
     * A lifted card is taken out of its anchor's drawing, while it is dragged or exposed.
     */
    public boolean isLifted() {
        return lifted;
    }

    public void setLifted(boolean lifted) {
        this.lifted = lifted;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        this.position = position;
    }
}
