package org.alrerio.solitaire;

/**
 * The colours of a card theme: the table, empty anchors, card backs, faces and suits.
 */
public interface CardStyle {
    int getBackgroundColor();

    int getOctagonFillColor();

    int getOctagonStrokeColor();

    int getSlotFillColor();

    int getSlotStrokeColor();

    int getBackPatternColor();

    int getFaceFillColor();

    int getFaceStrokeColor();

    int getSuitColor(Card.Suit suit);
}
