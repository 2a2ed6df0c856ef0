package org.alrerio.solitaire.cardanchor;

import android.graphics.PointF;
import android.graphics.RectF;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.CardAnimator;
import org.alrerio.solitaire.CardGame;
import org.alrerio.solitaire.CardTheme;

/**
 * An abstract base class for card anchors whose cards may be "splayed", i.e.
 * offset such that multiple cards in the anchor are to some extent visible.
 * Interfaces are added to allow control of the direction that cards are
 * splayed and of the number of cards that are stacked without offset.
 * 
 * The first <tt>stackedCount</tt> cards are stacked at the anchor's position.
 * The remaining cards are offset in the splay direction, with the spacing
 * scaled down as needed to fit the bounds of the anchor.
 */
public abstract class SplayedCardAnchor extends AbstractCardAnchor {
    private static final long serialVersionUID = 20130514L;
    
    /**
     * The bounds must be set through setBounds before setPosition is called, because setPosition
     * moves the existing rectangle.
     */
    protected transient RectF bounds;
    
    protected SplayedCardAnchor.SplayDirection splayDirection = SplayedCardAnchor.SplayDirection.NONE;
    protected int stackedCount = 0;
    
    public void setSplayDirection(SplayedCardAnchor.SplayDirection newSplayDirection) {
        splayDirection = newSplayDirection;
        layoutDirty = true;
    }
    
    public int getStackedCount() {
        return stackedCount;
    }
    
    public void setStackedCount(int newStackedCount) {
        stackedCount = newStackedCount;
        layoutDirty = true;
    }
    
    @Override
    public void setPosition(PointF pos) {
        super.setPosition(pos);
        bounds.offsetTo(pos.x, pos.y);
    }
    
    /**
     * Set the position and bounds of the card anchor to the given rectangle.
     */
    public void setBounds(RectF newBounds) {
        bounds = newBounds;
        // Calling the base setPosition avoids shifting the new bounds again, since they already
        // sit at this position.
        super.setPosition(new PointF(bounds.left, bounds.top));
    }
    
    @Override
    public void place(CardAnimator cardAnimator, CardTheme theme, float width, float height) {
        PointF pos = position;
        float nextX = pos.x;
        float nextY = pos.y;
        
        // Determine the desired gap between cards in this anchor
        int numCardsToCover = 0;
        int n = stack.size();
        // Cards before stackedCount add no gap, and the top card has no gap after it, so those are
        // skipped.
        for (int i = stackedCount; i < n-1; ++i) {
            if (stack.get(i).isFaceDown()) ++numCardsToCover;
        }
        float spacingX = theme.getSpacingX(false);
        float extraSpacingX = theme.getSpacingX(true);
        float spacingY = theme.getSpacingY(false);
        float extraSpacingY = theme.getSpacingY(true);
        
        // Compute a scaling factor for all the spacings that depends on
        // the size of the anchor and the number of regular cards to cover.
        float spacingFactor = 0.0f;
        switch(splayDirection) {
        case NONE:
            break;
        case RIGHT: {
            float currentWidth = (n-1-stackedCount-numCardsToCover)*spacingX + numCardsToCover*extraSpacingX;
            // The factor shrinks the gaps to fit the splay inside the bounds and never widens them
            // beyond the theme spacing. With bounds 300, card width 90 and ten 30-wide gaps, it is
            // 210 / 300 = 0.7.
            spacingFactor = Math.min(1.0f, (bounds.width() - width)/currentWidth);
            break;
        }
        case DOWN: {
            float currentHeight = (n-1-stackedCount-numCardsToCover)*spacingY + numCardsToCover*extraSpacingY;
            spacingFactor = Math.min(1.0f, (bounds.height() - height)/currentHeight);
            break;
        }
        }
        
        for (int i = 0; i < n; ++i) {
            Card card = stack.get(i);
            // A dragged card keeps its place in the advance, so the cards above it keep their
            // slots.
            if (!card.isLifted()) {
                PointF cardPos = card.getPosition();
                // A card with no position yet is placed directly, and any later change is
                // animated.
                if (cardPos == null)
                    card.setPosition(new PointF(nextX, nextY));
                else if (!cardPos.equals(nextX, nextY))
                    cardAnimator.moveCard(card, new PointF(nextX, nextY));
            }
            
            if (i >= stackedCount) {
                switch(splayDirection) {
                case NONE:
                    break;
                case RIGHT:
                    // The gap after each card depends on that card being face down, which matches
                    // how the total width was counted.
                    nextX += spacingFactor*(card.isFaceDown() ? extraSpacingX : spacingX);
                    break;
                case DOWN:
                    nextY += spacingFactor*(card.isFaceDown() ? extraSpacingY : spacingY);
                    break;                    
                }
            }
        }
        layoutDirty = false;
    }

    public static class SetStackedCountAction implements CardGame.ActionRecord.Action {
        private static final long serialVersionUID = 20130514L;
    
        /**
         * oldStackedCount is read at construction, so the action must be built before the anchor's
         * count changes.
         */
        public final SplayedCardAnchor anchor;
        public final int oldStackedCount, newStackedCount;
    
        public SetStackedCountAction(SplayedCardAnchor anchor, int newStackedCount) {
            this.anchor = anchor;
            this.oldStackedCount = anchor.getStackedCount();
            this.newStackedCount = newStackedCount;
        }
    
        @Override
        public void apply() {
            anchor.setStackedCount(newStackedCount);
            anchor.onCardsChanged();
        }
    
        @Override
        public void revert() {
            anchor.setStackedCount(oldStackedCount);
            anchor.onCardsChanged();
        }
    }

    public enum SplayDirection {
        /**
         * NONE stacks every card at the position, RIGHT offsets along x, and DOWN offsets along y.
         */
        NONE,
        RIGHT,
        DOWN,
    }
}
