/*
 * Describes a pile of cards that keeps its cards in a list, lays itself out, and answers clicks,
 * long clicks and drag requests. It also holds two undoable actions that edit a pile's list.
 * MoveCardsAction moves a run of cards from one pile to another, and ToggleHiddenCardsAction flips
 * whether cards are face down. Each action undoes itself by running its edit in the other
 * direction, then calls onCardsChanged on every pile it touched.
 */
package org.alrerio.solitaire;

import android.graphics.PointF;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface CardAnchor extends Serializable {
    public ArrayList<Card> getCards();

    public boolean onLongClick(Card card);

    public boolean isLayoutDirty();

    public Integer findInsertIndex(Card card, List<Card> cards);

    public boolean onClick(Card card);

    public void place(CardAnimator animator, CardTheme theme, float cardWidth, float cardHeight);

    public boolean isEmpty();

    public Pair getDragRange(Card card);

    public void onCardsChanged();

    public int[] getRunLengths();

    public PointF getPosition();

    public class MoveCardsAction implements CardGame.ActionRecord.Action {
        public final CardAnchor sourceAnchor;
        public final int sourceIndex;
        public final CardAnchor destinationAnchor;
        public final int destinationIndex;
        public final int count;
        public final boolean reverse;

        private static final long serialVersionUID = 20130514L;

        public MoveCardsAction(CardAnchor sourceAnchor, int sourceIndex, CardAnchor destinationAnchor,
                           int destinationIndex, int count, boolean reverse) {
            if (count == 0) {
                throw new IllegalArgumentException("cannot move zero cards");
            }
            // With one shared list, addAll would change the list that the subList view is built on
            // before that view is cleared.
            if (sourceAnchor == destinationAnchor) {
                throw new IllegalArgumentException("source and destination must be different");
            }
            this.sourceAnchor = sourceAnchor;
            this.sourceIndex = sourceIndex;
            this.destinationAnchor = destinationAnchor;
            this.destinationIndex = destinationIndex;
            this.count = count;
            this.reverse = reverse;
        }

        @Override
        public void apply() {
            // Takes count cards from source at sourceIndex and inserts them into the destination
            // at destinationIndex.
            moveCards(sourceAnchor, sourceIndex, destinationAnchor, destinationIndex);
        }

        @Override
        public void revert() {
            // Moves the same count back and reverses again when reverse is set. For example,
            // source [A,B,C] with sourceIndex 1, count 2 and reverse leaves [C,B] in the
            // destination and [A] in the source, and revert puts back [A,B,C].
            moveCards(destinationAnchor, destinationIndex, sourceAnchor, sourceIndex);
        }

        private void moveCards(CardAnchor source, int sourceIndex, CardAnchor destination, int destinationIndex) {
            List sourceCards = source.getCards();
            List destinationCards = destination.getCards();

            // A view into the source list; clearing it removes the moved cards from the source
            List subList = sourceCards.subList(sourceIndex, sourceIndex + count);
            if (reverse) {
                Collections.reverse(subList);
            }

            // The insert must come before the clear, because clearing the view first would leave
            // nothing to add.
            destinationCards.addAll(destinationIndex, subList);
            subList.clear();

            source.onCardsChanged();
            destination.onCardsChanged();
        }
    }

    public class ToggleHiddenCardsAction implements CardGame.ActionRecord.Action {
        public final CardAnchor anchor;
        public final int index;
        public final int count;

        private static final long serialVersionUID = 20130514L;

        public ToggleHiddenCardsAction(CardAnchor anchor, int index, int count) {
            if (count == 0) {
                throw new IllegalArgumentException("cannot perform action on zero cards");
            }
            this.anchor = anchor;
            this.index = index;
            this.count = count;
        }

        @Override
        public void apply() {
            // Only the cards in index up to index+count are flipped, so the range must lie inside
            // the pile.
            for (Card card : anchor.getCards().subList(index, index + count)) {
                card.setFaceDown(!card.isFaceDown());
            }
            anchor.onCardsChanged();
        }

        // Toggling is its own inverse
        @Override
        public void revert() {
            apply();
        }
    }
}
