/*
 * Sizes and draws card faces, backs and empty anchor outlines, and supplies the palette and the
 * stacking offsets for face-down or face-up cards.
 */
package org.alrerio.solitaire;

import android.graphics.Canvas;

public interface CardTheme {
    void setCardSize(int cardWidth, int cardHeight);

    CardStyle getPalette();

    float getSpacingY(boolean faceDown);

    float getSpacingX(boolean faceDown);

    void drawEmptyAnchor(Canvas canvas, float x, float y);

    void drawCardBack(Canvas canvas, float x, float y);

    void drawCardFace(Canvas canvas, float x, float y, Card card);
}
