package org.alrerio.solitaire.cardanchor;

public enum SplayedCardAnchor$SplayDirection {
    /**
     * NONE stacks every card at the position, RIGHT offsets along x, and DOWN offsets along y.
     */
    NONE,
    RIGHT,
    DOWN,
}
